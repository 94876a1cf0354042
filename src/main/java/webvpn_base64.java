/**
 * Encodes a string as Base64 text from the low eight bits of each char, padding with '=' to a
 * multiple of four characters.
 */
public class webvpn_base64 
{
  /**
   * Maps a 6-bit value from 0 to 63 to its Base64 character; any other value gives char 255.
   */
  private char toAscii(int c)
  {
    char theChar;

    if ((0 <= c) && (c <= 25)) {
      theChar = (char)(c + 'A');
    }

    else if ((26 <= c) && (c <= 51)) {
      theChar = (char)((c - 26) + 'a');
    }

    else if ((52 <= c) && (c <= 61)) {
      theChar = (char)((c - 52) + '0');
    }

    else if (c == 62) {
      theChar = '+';
    }

    else if (c == 63) {
      theChar = '/';
    }

    else
    {
      theChar = 255;
    }

    return theChar;
  }

  /**
   * Each input char emits one sextet, and every third char also emits its remaining six bits. The
   * tail shifts leftovers up to six bits, e.g. "Ma": 'M' gives 19 ('T'), 'a' gives 22 ('W'),
   * leftover 1 shifted by 2 gives 4 ('E'), plus "=", so "TWE=". Empty input returns an empty
   * string.
   */
  public String encode(String data)
  {
    char[] chars = data.toCharArray();

    String result = "";
    int i = 0;
    int sextet = 0;
    int leftovers = 0;
    int octet = 0;

    for (i = 0; i < chars.length; ++i) {
      octet = chars[i];

      switch (i % 3)
      {
      case 0:
        sextet = (octet & 0xFC) >> 2;
        leftovers = octet & 0x3;
        break;
      case 1:
        sextet = leftovers << 4 | (octet & 0xF0) >> 4;
        leftovers = octet & 0xF;
        break;
      case 2:
        sextet = leftovers << 2 | (octet & 0xC0) >> 6;
        leftovers = octet & 0x3F;
      }

      result = result + toAscii(sextet);

      if (i % 3 == 2) {
        result = result + toAscii(leftovers);
      }

    }

    switch (chars.length % 3)
    {
    case 1:
      leftovers <<= 4;
      result = result + toAscii(leftovers) + "==";
      break;
    case 2:
      leftovers <<= 2;
      result = result + toAscii(leftovers) + "=";
    }

    return result;
  }
}
