import java.security.MessageDigest;

/**
 * MD5 digest as lowercase hex, used for the system id.
 */
public class webvpn_md5
{
	/**
	 * The digest of str followed by key, e.g. md5("abc","") gives
	 * "900150983cd24fb0d6963f7d28e17f72".
	 */
	public String md5(String str, String key) throws Exception
	{
		String result = "";
		byte[] digest = MessageDigest.getInstance("MD5").digest((str+key).getBytes("UTF-8"));
		for(int i=0;i<digest.length;i++){
			result += byteToHexString(digest[i]);
		}
		return result;
	}

	/**
	 * Two lowercase hex digits, e.g. (byte)0x0a gives "0a".
	 */
	public String byteToHexString(byte b)
	{
		return String.format("%02x", b & 0xff);
	}
}
