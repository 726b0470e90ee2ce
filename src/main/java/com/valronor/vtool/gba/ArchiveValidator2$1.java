/*
 * Orders strings by the integer formed from their digits alone, so "p10" sorts after "p9";
 * digitless strings make parseInt throw.
 */
package com.valronor.vtool.gba;

import java.util.Comparator;

final class ArchiveValidator2$1 implements Comparator {
   ArchiveValidator2$1(ArchiveValidator2 this$0) {
   }

   @Override
   public final int compare(Object o1, Object o2) {
      String s1 = (String)o1;
      String s2 = (String)o2;
      return Integer.compare(Integer.parseInt(s1.replaceAll("\\D", "")), Integer.parseInt(s2.replaceAll("\\D", "")));
   }
}
