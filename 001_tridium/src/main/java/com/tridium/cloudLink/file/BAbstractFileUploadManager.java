package com.tridium.cloudLink.file;

import com.tridium.cloudLink.channel.BAbstractClientChannel;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each subclass serves one platform type, named by getPlatformType, and hands out uploaders bound
 * to a channel. An unresolvable uploader comes back as an empty Optional, not null.
 */
@NiagaraType
public abstract class BAbstractFileUploadManager extends BComponent
{
    //region Object and Type

    @Override
    public Type getType()
    {
        return TYPE;
    }

    /**
     * Get a handle to a platform-specific file uploader.
     * @param channel the channel that the file upload is associated to.
     * @return an optional file uploader. The optional will be empty when the file uploader cannot be
     * resolved.
     */
    public abstract Optional<FileUploader> getFileUploader(BAbstractClientChannel channel);

    /**
     * Get the platform type that the implementing class manages file uploads for.
     * @return the platform type.
     */
    public abstract String getPlatformType();
    
    public static final Type TYPE = Sys.loadType(BAbstractFileUploadManager.class);
    //endregion
    
}
