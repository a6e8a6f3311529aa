/*
 * Recognises chat lines that begin with a bracketed time of digits and colons, a name without
 * spaces and " : ", and strips that prefix to leave the message body. Matching runs once in the
 * constructor, so find and extract only read the stored result.
 */
package jp.co.telvezo.redhorse.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * テキストチャット用のユーティリティ.
 */
public class TextchatUtils {

    public static ChatParser createChatParser(String message) {
        return new ChatParser(message);
    }

    public static class ChatParser {

        private final static String _chatPrefix = "^\\[[\\d:]*\\]\\S+ : ";
        /**
         * DOTALL lets the lazy ".*?" cross newlines until "$" matches, so a multi-line message is
         * kept in the match.
         */
        private final static Pattern _ptnChat = Pattern.compile(_chatPrefix + ".*?$", Pattern.DOTALL);
        private final Matcher _matcher;
        private final boolean _found;

        public ChatParser(String message) {
            if (message == null) {
                throw new IllegalArgumentException("message must be not null.");
            }
            this._matcher = _ptnChat.matcher(message);
            this._found = _matcher.find();
        }

        public boolean find() {
            return _found;
        }

        public String extract() {
            if (_found) {
                String message = _matcher.group();
                if (message == null) {
                    return "";
                }
                // For example, "[12:30]user : hi" becomes "hi". Only the leading prefix is
                // removed, because the pattern is anchored with "^".
                return message.replaceAll(_chatPrefix, "");
            }
            // A null result means the message had no chat prefix, which is different from the
            // empty string above.
            return null;
        }
    }
}
