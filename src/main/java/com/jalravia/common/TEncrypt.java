/*
 * Converts a string into an uppercase-letter code by turning each character into one byte, XOR-ing
 * it with bits from a rolling key that is updated by every output value, then spelling each
 * resulting value from 0 to 255 as two letters. The output is always twice as long as the input,
 * and empty input gives an empty string.
 */
package com.jalravia.common;

public class TEncrypt {

	public static String GetEncrypt(String Input_str) {
		
		String keyWord = "";
		int i = 0;
		// Builds "c," per character, then ConvertToArray takes every even index, so "ab" becomes
		// "a,b," and then {"a", "b"}.
		for (i = 0; i < Input_str.length(); i++) {
			char newChar = Input_str.charAt(i);
			keyWord = keyWord + newChar + ",";
		}
		return encrypt(ConvertToArray(keyWord));
	}

    private static String[] ConvertToArray(String Input_str) {  
        // Each item is one character and its ",", so a "," typed in the input stays an item.
        String[] tmparray = new String[Input_str.length() / 2];
        for (int i = 0; i < tmparray.length; i++)
            tmparray[i] = Input_str.substring(2 * i, 2 * i + 1);

        return tmparray;
    }
    
	private static String encrypt(String[] strArray) {

		int tempKey = 9999;
		int i = 0;
		int j = 0;
		int EnLen;
		String NewStr = "";
		int[] E;
		EnLen = strArray.length;
		E = new int[EnLen];
		for (i = 0; i <= strArray.length - 1; i++) {

			// Only the first byte of the character in the platform default charset is used; the
			// byte cast keeps bits 8 to 15 of the key, and a negative result is shifted into 0 to
			// 255.
			int temp = (byte) (strArray[i].getBytes()[0] ^ (tempKey >> 8));
			if (temp < 0) {
				temp += 256;
			}
			E[i] = temp;
			// Each output feeds the next key; int arithmetic wraps on overflow, which the Java
			// spec defines, so results stay deterministic.
			tempKey = (E[i] + tempKey) * 16899 + 24436;
		}

            for (j = 0; j < EnLen; j++) {
                int k = E[j];
                // k is at most 255, so x spans 'A' to 'J' and y 'A' to 'Z'; k = 100 gives 100 / 26
                // = 3 and 100 % 26 = 22, producing "DW".
                int x = (k / 26) + 65;
                int y = (k % 26) + 65;
                NewStr = NewStr + Chr(x) + Chr(y);
            }
            return NewStr;
        }

        private static char Chr(int input_i) {
            int[] charCodes = { input_i };
            char[] chars = Character.toChars(charCodes[0]);
            char CharAscii = chars[0];
            return CharAscii;
        }
	}
