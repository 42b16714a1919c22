/*
 * Decodes HTML character references: named ones looked up in EntityTable, and decimal or
 * hexadecimal numeric ones. unescapeHtml walks the string, hands each numeric digit run to
 * parseBase and passes the value through mapCodePoint, then appends the result and the literal
 * text between references to a StringBuilder made only when something is decoded. Input without
 * any decoded reference is returned unchanged.
 */
package app.html;

final class HtmlEntities {
    private static char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    private static char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Digits are matched case-insensitively, and a digit's value is its index, so 'b' and 'B' both
     * give 11. Returns U+FFFD once the running value passes Integer.MAX_VALUE.
     */
    static int parseBase(String str, int start, int end, int base) {
        int ri = start;

        char ch;
        int parsed;
        for(parsed = 0; ri < end; ++ri) {

            byte val;
            findDigit: {
                ch = str.charAt(ri);
                val = -1;

                for(int i = 0; i < HEX_UPPER.length; ++i) {
                    if (ch == HEX_UPPER[i] || ch == HEX_LOWER[i]) {
                        val = (byte)i;
                        break findDigit;
                    }
                }
            }

            // Past Integer.MAX_VALUE the whole reference becomes U+FFFD.
            long check = (long) parsed * base;
            if (check > Integer.MAX_VALUE) {
                return '\ufffd';
            }

            // Example: '1F' in base 16 gives 0*16+1 = 1, then 1*16+15 = 31.
            parsed = (int) check + val;
            // Adding a digit to a product just under the limit can still wrap to a negative int,
            // which is caught here.
            if (parsed < 0) {
               return '\ufffd';
            }
        }

        return parsed;
    }

    /**
     * Returns null for null input. lastAmp is the start of literal text not yet copied, and
     * lastPos the last index used by the current reference; after a decode the loop resumes just
     * past lastPos.
     */
    static String unescapeHtml(String str) {
        if (str == null) {
            return null;
        }

        EntityTable table = EntityTable.INSTANCE;
        int strLen = str.length();
        StringBuilder out = null;
        int lastAmp = 0;
        int lastPos = 0;

        for (int pos = 0; pos < strLen; pos++) {
            char ch = str.charAt(pos);
            if (ch == '&') {
                int next = pos + 1;
                if (next < strLen) {
                    int cp;
                    if (ch == '&') {
                        char nextCh = str.charAt(next);
                        // An '&' followed by whitespace, '<' or another '&' is not a reference and
                        // is left as text.
                        if (nextCh == ' ' || nextCh == '\n' || nextCh == '\t' || nextCh == '\f' || nextCh == '<'
                                || nextCh == '&') {
                            continue;
                        }

                        if (nextCh == '#') {
                            int numberOffset = pos + 2;
                            // A trailing '&#' with nothing after it stays literal.
                            if (numberOffset >= strLen) {
                                continue;
                            }

                            char numberCh = str.charAt(numberOffset);
                            int hexStart;
                            // The hex form needs at least one character after the 'x'; otherwise
                            // control reaches the decimal branch, where 'x' fails the digit test
                            // and the text stays literal.
                            if ((numberCh == 'x' || numberCh == 'X') && (hexStart = pos + 3) < strLen) {
                                int end;
                                for (end = hexStart; end < strLen; end++) {
                                    char digit = str.charAt(end);
                                    if ((digit < '0' || digit > '9') && (digit < 'A' || digit > 'F')
                                            && (digit < 'a' || digit > 'f')) {
                                        break;
                                    }
                                }

                                // No hex digit after 'x', as in '&#xg', leaves the text unchanged.
                                if (end - hexStart <= 0) {
                                    continue;
                                }

                                int potentialChar = parseBase(str, hexStart, end, 16);
                                // lastPos ends on the last digit, or on the ';' if one follows, so
                                // the semicolon is optional. Example: '&#x41;' at position 0 gives
                                // end 5, lastPos 5 and code point 65.
                                lastPos = end - 1;
                                if (end < strLen && str.charAt(end) == ';') {
                                    lastPos++;
                                }

                                cp = mapCodePoint(potentialChar);
                            } else {
                                // A character other than 'x' or a decimal digit after '&#' means
                                // no numeric reference.
                                if (numberCh < '0' || numberCh > '9') {
                                    continue;
                                }

                                int end;
                                for (end = numberOffset; end < strLen; end++) {
                                    char digit = str.charAt(end);
                                    if (digit < '0' || digit > '9') {
                                        break;
                                    }
                                }

                                if (end - numberOffset <= 0) {
                                    continue;
                                }

                                int potentialChar = parseBase(str, numberOffset, end, 10);
                                // Example: '&#169' with no ';' at position 0 gives end 6, so
                                // lastPos is 5 and the code point is 169.
                                lastPos = end - 1;
                                if (end < strLen && str.charAt(end) == ';') {
                                    lastPos++;
                                }

                                cp = mapCodePoint(potentialChar);
                            }
                        } else {
                            int end;
                            // The name is the run of ASCII letters and digits after '&'; a
                            // following ';' is taken into the range passed to find.
                            for (end = next; end < strLen; end++) {
                                char nameCh = str.charAt(end);
                                if ((nameCh < 'a' || nameCh > 'z') && (nameCh < 'A' || nameCh > 'Z')
                                        && (nameCh < '0' || nameCh > '9')) {
                                    break;
                                }
                            }

                            if (end - next <= 0) {
                                continue;
                            }

                            if (end < strLen && str.charAt(end) == ';') {
                                end++;
                            }

                            // The searched range starts at pos, so it includes the '&'.
                            int index = EntityTable.find(table.names, str, pos, end);
                            // A non-negative index is an exact match; Integer.MIN_VALUE means no
                            // match and the text stays literal, and values from -10 to -1 are
                            // rejected with an exception.
                            if (index >= 0) {
                                cp = table.codepoints[index];
                            } else {
                                if (index == Integer.MIN_VALUE) {
                                    continue;
                                }

                                if (index >= -10) {
                                    throw new RuntimeException("Invalid unescape codepoint after search: " + index);
                                }

                                // values below -10 encode a prefix match at index -(value + 10)
                                int partial = (index + 10) * -1;
                                char[] replacementStr = table.names[partial];
                                cp = table.codepoints[partial];
                                // end becomes pos plus the matched name's length, so only that
                                // prefix is consumed: with pos 10 and a name of length 4, end is
                                // 14 and lastPos 13, and the rest of the run is copied as text.
                                end -= end - pos - replacementStr.length;
                            }

                            lastPos = end - 1;
                        }
                    } else {
                        cp = 0;
                    }

                    // Created only at the first decoded reference, which is what lets plain input
                    // be returned as is.
                    if (out == null) {
                        out = new StringBuilder(strLen + 5);
                    }

                    // Copies the literal text between the previous reference and this '&'.
                    if (pos - lastAmp > 0) {
                        out.append(str, lastAmp, pos);
                    }

                    lastAmp = lastPos + 1;
                    // Values above 65535 lie outside the BMP and are written as a surrogate pair.
                    if (cp > 65535) {
                        out.append(Character.toChars(cp));
                    } else if (cp < 0) {
                        int[] multiString = table.doubleCodepoints[(cp * -1) - 1];
                        if (multiString[0] > 65535) {
                            out.append(Character.toChars(multiString[0]));
                        } else {
                            out.append((char)multiString[0]);
                        }

                        if (multiString[1] > 65535) {
                            out.append(Character.toChars(multiString[1]));
                        } else {
                            out.append((char)multiString[1]);
                        }
                    } else {
                        out.append((char)cp);
                    }

                    // Skipping to lastPos makes the loop's increment land just after the
                    // reference.
                    pos = lastPos;
                }
            }
        }

        if (out == null) {
            return str;
        }

        // Appends any text after the last decoded reference.
        if (strLen - lastAmp > 0) {
            out.append(str, lastAmp, strLen);
        }

        return out.toString();
    }

    // Maps numeric references in the Windows-1252 range and invalid code points to their replacements.
    static int mapCodePoint(int codePoint) {
        // Example: 128 becomes 8364 and 150 becomes 8211; 129, 141, 143, 144 and 157 have no case
        // and pass through unchanged.
        switch (codePoint) {
            // Zero, from a reference such as '&#0;', becomes U+FFFD.
            case 0:
                return '\ufffd';
            case 128:
                return 8364;
            case 131:
                return 402;
            case 138:
                return 352;
            case 140:
                return 338;
            case 142:
                return 381;
            case 145:
                return 8216;
            case 146:
                return 8217;
            case 147:
                return 8220;
            case 148:
                return 8221;
            case 149:
                return 8226;
            case 150:
                return 8211;
            case 151:
                return 8212;
            case 152:
                return 732;
            case 153:
                return 8482;
            case 154:
                return 353;
            case 155:
                return 8250;
            case 156:
                return 339;
            case 158:
                return 382;
            case 159:
                return 376;
            case 130:
                return 8218;
            case 132:
                return 8222;
            case 133:
                return 8230;
            case 134:
                return 8224;
            case 135:
                return 8225;
            case 136:
                return 710;
            case 137:
                return 8240;
            case 139:
                return 8249;
            default:
                // The surrogate range 55296 to 57343 and anything above 1114111 are not Unicode
                // scalar values, so they become U+FFFD.
                if (codePoint >= 55296 && codePoint <= 57343) {
                    codePoint = '\ufffd';
                } else if (codePoint > 1114111) {
                    codePoint = '\ufffd';
                }

                return codePoint;
        }
    }
}
