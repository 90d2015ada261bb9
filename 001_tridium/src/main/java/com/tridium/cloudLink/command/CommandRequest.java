/*
 * Describes one incoming command. Subclasses supply the message details, the caller, the
 * authentication object and the execute behaviour. This base class holds the resolved command, the
 * user and the processing status, which other code sets through the setters. Every new request
 * starts in status Enqueued.
 */
package com.tridium.cloudLink.command;

import java.util.Map;

import javax.baja.user.BUser;

public abstract class CommandRequest {

    public abstract String getCaller();
    public abstract Object getAuth();

    public abstract String getMessageId();
    public abstract String getCommandId();
    public abstract String getCommandName();
    public abstract Map<String, Object> getMetadata();
    public abstract int getPriority();
    public abstract boolean getSuppressStatusResponse();

    public abstract void execute();

    public BCommand getCommand() {
        return command;
    }

    public void setCommand(BCommand command) {
        this.command = command;
    }

    public BUser getUser() {
        return user;
    }

    public void setUser(BUser user) {
        this.user = user;
    }

    public BCommandStatus getStatus() {
        return status;
    }

    public void setStatus(BCommandStatus status) {
        this.status = status;
    }

    protected BCommand command;
    protected BUser user;
    protected BCommandStatus status = BCommandStatus.Enqueued;

}
