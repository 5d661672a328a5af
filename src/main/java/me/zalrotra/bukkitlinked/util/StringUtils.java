package me.zalrotra.bukkitlinked.util;

import java.util.Arrays;

public class StringUtils {
	
	/**
	 * Calculates how much the two arrays of strings have the same words in them, (divides the amount of common strings with the length of the longer array) They have to be unique fields from the arrays
	 * 
	 * @param a string array
	 * @param b string array
	 * @return the similarity of the arrays (1 means they are exactly the same and 0 means they have nothing in common)
	 */
	public static double getSimilarity(String[] a, String[] b) {
		if (a.length < b.length) { // make 'a' the longer array
			String[] temp;
			temp = a;
			a = b;
			b = temp;
		}
		
		// Sorts the caller's arrays in place. Equal strings count once per matched pair.
		Arrays.sort(a); // sorted so both arrays can be walked through at the same time to find common elements
		Arrays.sort(b);
		
		int same = 0;
		int aIndex = 0;
		int bIndex = 0;
		while (aIndex < a.length && bIndex < b.length) { // a is the bigger one
			int cmp = a[aIndex].compareTo(b[bIndex]);
			if (cmp == 0) {
				same++;
				aIndex++;
				bIndex++;
			} else if (cmp > 0) {
				bIndex++;
			} else {
				aIndex++;
			}
		}
		// Main's arrays of 5 and 6 share aa, bd, bd and ec. That gives 4/6 ≈ 0.667. Two empty
		// arrays give 0/0, which is NaN.
		return 1.0 * same / a.length;
	}
	
	public static void main(String[] args) {
		String[] a = {"aa", "bd", "ab", "ec", "bd"};
		String[] b = {"ca", "da", "aa", "bd", "ec", "bd"};
		System.out.println(getSimilarity(a, b));
	}

}
