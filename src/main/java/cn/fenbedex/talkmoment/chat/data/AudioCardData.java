package cn.fenbedex.talkmoment.chat.data;

/**
 * A voice message as the voice bar recorded it; the same as AudioDataModel.
 */
public class AudioCardData extends AudioDataModel {
}
