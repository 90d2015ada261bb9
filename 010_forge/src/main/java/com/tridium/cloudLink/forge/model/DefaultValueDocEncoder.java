/*
 * Extends the Niagara value document encoder so that no property is skipped and the encoder
 * reports itself as synchronous; each constructor hands its plugin, file or stream and optional
 * context straight to the base.
 */
package com.tridium.cloudLink.forge.model;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.io.ValueDocEncoder;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class DefaultValueDocEncoder
   extends ValueDocEncoder
{
   public DefaultValueDocEncoder(IEncoderPlugin plugin)
      throws IOException
   {
      super(plugin);
   }

   public DefaultValueDocEncoder(IEncoderPlugin plugin, Context cx)
      throws IOException
   {
      super(plugin, cx);
   }

   public DefaultValueDocEncoder(File file)
      throws IOException
   {
      super(file);
   }

   public DefaultValueDocEncoder(OutputStream out)
      throws IOException
   {
      super(out);
   }

   public DefaultValueDocEncoder(File file, Context cx)
      throws IOException
   {
      super(file, cx);
   }

   public DefaultValueDocEncoder(OutputStream out, Context cx)
      throws IOException
   {
      super(out, cx);
   }

   @Override
   protected boolean canSkipEncodingProperty(BComplex parent, Property prop, BValue curVal,
                                             BPermissions perms)
   {
      // Returning false for every property means neither its value nor the given permissions let
      // it be left out of the output.
      return false;
   }

   @Override
   public boolean isSyncEncoder()
   {
      return true;
   }
}
