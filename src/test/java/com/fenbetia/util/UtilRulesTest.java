package com.fenbetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;

public class UtilRulesTest {
  private static final Comparator<Integer> NATURAL = Comparator.naturalOrder();

  @Test
  public void sortingAndUniquenessChecksAnswerUnderAssertions() {
    // the engine's asserts call these; they must answer, not throw, when -ea is on
    assertTrue(Assertions.isEnabled());
    assertTrue(CollectionUtils.isSorted(Arrays.asList(1, 1, 2)));
    assertFalse(CollectionUtils.isSorted(Arrays.asList(2, 1)));
    assertTrue(CollectionUtils.isUnique(Arrays.asList(3, 1, 2), NATURAL));
    assertFalse(CollectionUtils.isUnique(Arrays.asList(1, 2, 1), NATURAL));
  }

  @Test
  public void mergeWalkCountsCommonAndMissingElements() {
    List<Integer> a = Arrays.asList(1, 2, 3);
    List<Integer> b = Arrays.asList(2, 3, 4);
    assertEquals(2, CollectionUtils.lcsLength(a, b));
    assertEquals(4, CollectionUtils.editDistance(a, b, NATURAL));
    assertEquals(0.5f, CollectionUtils.similarity(a, b, NATURAL), 1e-6);
    assertEquals(1, CollectionUtils.countOnlyInFirst(a, b, NATURAL));
    assertEquals(Arrays.asList(2, 3), CollectionUtils.intersect(a, b, NATURAL));
  }

  @Test
  public void listHelpersKeepOrderAndDropRuns() {
    List<Integer> runs = new ArrayList<>(Arrays.asList(1, 1, 2, 2, 3));
    CollectionUtils.removeDuplicates(runs);
    assertEquals(Arrays.asList(1, 2, 3), runs);

    List<String> marked = new ArrayList<>(Arrays.asList("a", "b", "c"));
    CollectionUtils.retainMarked(marked, new boolean[] {true, false, true});
    assertEquals(Arrays.asList("a", "c"), marked);

    assertEquals("a,b,c", CollectionUtils.join(Arrays.asList("a", "b", "c"), ","));
    assertEquals("abcd ...", CollectionUtils.truncateWith("abcd efgh", 8, "..."));
    assertTrue(CollectionUtils.isSuffixOf(Arrays.asList(2, 3), Arrays.asList(1, 2, 3), NATURAL));
    assertEquals(Integer.valueOf(7), CollectionUtils.max(3, 7));
  }

  @Test
  public void md5HashIsLowercaseHex() {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hash.hash("abc"));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Hash.hash(""));
  }
}
