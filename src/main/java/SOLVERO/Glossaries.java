package SOLVERO;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of glossaries, each a set of phrase pairs.
 */
public class Glossaries {

	   private List<PhrasePairs> phrasePairs = new ArrayList<PhrasePairs>();

	   /**
	    * Keeps insertion order; duplicates and null are stored as given.
	    */
	   public void Add(PhrasePairs oPhrasePairs) {
		   phrasePairs.add(oPhrasePairs);
	   }

	   public long getLength() {
		   return phrasePairs.size();
	   }
}
