/*
 * Ordered list of PhrasePair entries. Get rebuilds its text on each call in a reused
 * StringBuilder, one source-TAB-target line per pair separated by CRLF with no trailing break: two
 * pairs give a TAB b CRLF c TAB d.
 */
package SOLVERO;

import java.util.ArrayList;

public class PhrasePairs {

	public PhrasePairs() {}
	
	public void Add(PhrasePair oPhrasePair) {
		pairs.add(oPhrasePair);
	}

	public void Clear() {
		pairs.clear();
	}

	public void Remove(int iIndex) {
		pairs.remove(iIndex);
	}
	
	public long getLength() {
		return pairs.size();
	}
	
	public String Get() {
		builder = builder.delete(0, builder.length());
		for (PhrasePair pair : pairs)
		{
		    if (builder.length() == 0)
		        builder.append(pair.ToString());
		    else
		    {
		        builder.append("\r\n");
		        builder.append(pair.ToString());
		    }
		}
		return builder.toString();
	}

	private ArrayList<PhrasePair> pairs = new ArrayList<PhrasePair>();
	private StringBuilder builder = new StringBuilder();
}
