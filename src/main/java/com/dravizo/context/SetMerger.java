/*
 * Combines a base set with a list of further sets into one set.
 */
package com.dravizo.context;

import java.util.List;
import java.util.Set;

interface SetMerger {
   Set merge(Set baseSet, List additionalSets);
}
