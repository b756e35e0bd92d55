/*
 * Declares a set of event callbacks that each take an untyped variable-length argument list. No
 * callback fixes its parameters, so the number, order and types of values passed are agreed only
 * between whoever invokes a callback and the class implementing it. An implementer has to check
 * the array length and cast each element itself, and a mismatch surfaces at run time rather than
 * at compile time. A class implementing this interface must provide a body for every callback,
 * even ones it ignores.
 */
package com.quasatec.cooee.Interfaces;

/**
 * Interface for the methods and its params.
 */
public interface PacketsRecieverCenter {

    /**
     * Arguments arrive as an Object array, which is empty when the caller passes none.
     */
    public void on_videoFileDidLoaded(Object... args);

    public void on_emojiDidLoaded(Object... args);

    public void on_fileDidLoaded(Object... args);

    public void on_contactsDidLoaded(Object... args);

    public void on_closeChats(Object... args);

    public void on_hideEmojiKeyboard(Object... args);

    public void on_onContactSelect(Object... args);

    public void on_chatDidCreated(Object... args);

    public void on_updateInterfaces(Object... args);

    public void on_offlineMessage(Object... args);

    public void on_chatBackgroundChanged(Object... args);

    public void on_didReceiveNewPresence(Object... args);

    public void on_restoreCompleted(Object... args);

    public void on_messageState(Object... args);

    public void on_mainUserInfoChanged(Object... args);

    public void on_stopEncodingService(Object... args);

    public void on_albumsDidLoaded(Object... args);

    public void on_recentImagesDidLoaded(Object... args);

    public void on_didAvatarLoaded(Object... args);

    /**
     * Shares its wording with on_didReceivedNewMessages; the two are separate callbacks, so an
     * implementer must handle each one on its own.
     */
    public void on_didReceivedChatNewMessages(Object... args);

    public void on_didReceivedNewMessages(Object... args);

    public void on_didReceiveSmsCode(Object... args);

    public void on_didGroupInfoMessage(Object... args);

    public void on_didLoadGroupName(Object... args);

    public void on_didLoadGroupMembers(Object... args);

    public void on_didGroupCreate(Object... args);

    public void on_didGroupContact(Object... args);

    public void on_didLeftGroup(Object... args);

    public void on_didUpdatedConnectionState(Object... args);

    public void on_didNotificationSettingChanged(Object... args);

    public void on_fileDidFailUpload(Object... args);

    public void on_filePreparingStarted(Object... args);

    public void on_filePreparingFailed(Object... args);

    public void on_fileNewChunkAvailable(Object... args);

    public void on_fileUploadProgressChanged(Object... args);

    public void on_onTranslation(Object... args);

    public void on_recordStopped(Object... args);

    /**
     * Paired with on_typingClose, which is the separate callback for the end of the same activity.
     */
    public void on_typing(Object... args);

    public void on_typingClose(Object... args);
}
