/*
 * Ordered list of PhrasePairs collections with add, remove by index, clear and a size count;
 * Remove throws IndexOutOfBoundsException for an index outside the list.
 */
package SOLVERO;

import java.util.ArrayList;
import java.util.List;

public class SpellingDictionaries {

	   private List<PhrasePairs> phrasePairs = new ArrayList<PhrasePairs>();

	   public void Add(PhrasePairs oPhrasePairs) {
		   phrasePairs.add(oPhrasePairs);
	   }

	   public void Remove(int iIndex) {
		   phrasePairs.remove(iIndex);
	   }

	   public void Clear() {
		   phrasePairs.clear();
	   }
	   
	   public long getLength() {
		   return phrasePairs.size();
	   } 
}
