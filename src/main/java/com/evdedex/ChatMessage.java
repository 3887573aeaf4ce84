/*
 * Holds one chat message's sender, receiver, type, content, file path, timestamp and ownership
 * flag. The constructor sets every field and no setters exist, so the values stay as constructed.
 */
package com.evdedex;

// Model data pesan chat
public class ChatMessage {
    private String senderId, receiverId, type, content, filePath, timestamp;
    private boolean isMine;

    public ChatMessage(String sId, String rId, String type, String content, String fp, String ts, boolean mine) {
        this.senderId = sId;
        this.receiverId = rId;
        this.type = type;
        this.content = content;
        this.filePath = fp;
        this.timestamp = ts;
        this.isMine = mine;
    }
    public String getSenderId() { return senderId; }
    public String getType() { return type; }
    public String getContent() { return content; }
    public String getFilePath() { return filePath; }
    public boolean isMine() { return isMine; }
}
