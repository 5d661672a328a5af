/*
 * Checks getSimilarity on one overlapping pair of word arrays and on one disjoint pair.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.zalrotra.bukkitlinked.util.StringUtils;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void similarityIsTheShareOfCommonWordsInTheLongerArray() {
        // aa, ec and bd twice make 4 matches; divided by the longer length, 6, that gives 4/6.
        assertEquals(4.0 / 6, StringUtils.getSimilarity(new String[] {"aa", "bd", "ab", "ec", "bd"}, new String[] {"ca", "da", "aa", "bd", "ec", "bd"}), 1e-9);
        assertEquals(0.0, StringUtils.getSimilarity(new String[] {"a"}, new String[] {"b", "c"}));
    }
}
