/*
 * A reversible string transform: each character is XORed with the key character at the same index
 * modulo the key length, then the result is Base64 encoded; decrypt decodes first and then XORs
 * again.
 */
package com.albevel.ffm;

import android.util.Base64;

public class Encdx {

	static String decrypt(String x, String y)
  {
      String xx = new String(Base64.decode(x, Base64.DEFAULT));
      return xor(xx, y);
  }
  
  static String encrypt(String x, String y)
  {
      String xx = xor(x, y);
      return new String(Base64.encode(xx.getBytes(), Base64.DEFAULT));
  }
  
  /**
   * y must be non-empty, since its length is the modulus for indexing the key.
   */
  private static String xor(String x, String y)
  {
      char[] xc = x.toCharArray();
      int xl = xc.length;
			char[] yc = y.toCharArray();
      int yl = yc.length;
      char[] o=new char[xl];
      for(int i=0; i<xl; i++) {
      	o[i] = (char)(xc[i] ^ (int)yc[i % yl]);
      }
      return new String(o);
  }
  
  public static String getSK64() {
  	return "YOUR_SECRET_KEY";
  }
}
