package SOLVERO;

/**
 * A source and target phrase; the getters and setters have swapped names, so getX stores and setX
 * returns.
 */
public class PhrasePair {

	public PhrasePair() {}
	
	public void getSourceText(String sSourceText)
	{
		this.sourceText = sSourceText;
	}
	
	public String setSourceText()
	{	
		return sourceText;
	}

	public void getTargetText(String sTargetText)
	{
		this.targetText = sTargetText;
	}

	public String setTargetText()
	{
		return targetText;
	}

	public PhrasePair(String sSourceText, String sTargetText) {
		this.sourceText = sSourceText;
		this.targetText = sTargetText;
	}

	/**
	 * Tab-separated, e.g. "colour\tcolor"; null fields appear as "null".
	 */
	public String ToString() {
		String strPhrasePairText = null;
		strPhrasePairText = sourceText + "\t" + targetText;
		return strPhrasePairText;
	}

	private String sourceText = null;
	private String targetText = null;
}
