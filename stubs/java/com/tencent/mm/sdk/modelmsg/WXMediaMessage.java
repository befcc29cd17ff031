package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's shared message: a media object and its description.
 */
public class WXMediaMessage {
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String description;
}
