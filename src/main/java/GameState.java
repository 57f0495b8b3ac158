/**
 * Mutable text. StringBuffer is final in CLDC, so this wraps one.
 */
final class GameState
{
    private final StringBuffer text;

    GameState()
    {
        text = new StringBuffer();
    }

    GameState(int capacity)
    {
        text = new StringBuffer(capacity);
    }

    GameState(String s)
    {
        // Null becomes empty text.
        text = new StringBuffer(s == null ? "" : s);
    }

    GameState(char[] chars, int offset, int count)
    {
        text = new StringBuffer(count);
        text.append(chars, offset, count);
    }

    void append(String s)
    {
        if (s != null) {
            text.append(s);
        }
    }

    void appendFrom(GameState other)
    {
        // Taken as a String first, so appending a text to itself copies its old contents once.
        text.append(other.text.toString());
    }

    void clear()
    {
        text.setLength(0);
    }

    int length()
    {
        return text.length();
    }

    char charAt(int index)
    {
        return text.charAt(index);
    }

    void setCharAt(int index, char c)
    {
        text.setCharAt(index, c);
    }

    GameState substring(int from, int to)
    {
        GameState result = new GameState(to - from);
        for (int i = from; i < to; i++) {
            result.text.append(text.charAt(i));
        }
        return result;
    }

    /**
     * Replaces each "%k" (k a digit below subs.length) by subs[k], in place; a null entry
     * counts as empty. Inserted text is not scanned again. Returns this text.
     */
    GameState substitute(GameState[] subs)
    {
        int textLength = text.length();
        StringBuffer out = new StringBuffer(textLength);
        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            // A '%' at the end, or before a non-digit or a digit not below subs.length, is kept as
            // written.
            if (c == '%' && i + 1 < textLength) {
                // Example: "%0 of %1" with subs {"3", "5"} becomes "3 of 5".
                int k = text.charAt(i + 1) - '0';
                if (k >= 0 && k <= 9 && k < subs.length) {
                    if (subs[k] != null) {
                        out.append(subs[k].toString());
                    }
                    // Skips the digit, so "%1" with subs[1] = "%0" leaves "%0" in the output.
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        // built apart first, since a sub may be this text
        text.setLength(0);
        text.append(out.toString());
        return this;
    }

    public String toString()
    {
        return text.toString();
    }
}
