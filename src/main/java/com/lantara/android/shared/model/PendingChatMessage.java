package com.lantara.android.shared.model;

import com.lantara.android.sdk.model.ChatMessage;

// An outgoing chat message not yet confirmed by the server: sending until the reply comes, failed if it does not.
public class PendingChatMessage extends ChatMessage
{
    private boolean sending = true;
    private boolean failed;

    public PendingChatMessage(String message, String userId)
    {
        super(message, userId);
    }

    public boolean getSending()
    {
        return sending;
    }

    public void setSending(boolean sending)
    {
        this.sending = sending;
    }

    public boolean getFailed()
    {
        return failed;
    }

    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }
}
