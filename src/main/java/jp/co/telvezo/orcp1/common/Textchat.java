package jp.co.telvezo.orcp1.common;

/**
 * Text chat parameters shared by both ends.
 */
public class Textchat {

    public static class TextchatParam {
    }
}
