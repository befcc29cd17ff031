package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's shared message: a media object with title, description and thumb.
 */
public class WXMediaMessage {
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
