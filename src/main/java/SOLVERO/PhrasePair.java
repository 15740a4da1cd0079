/*
 * Holds one source and target phrase; ToString joins them with a tab so PhrasePairs.Get can build
 * tab-separated lines. Either side may stay null, which ToString renders as the text null.
 */
package SOLVERO;

/**
 * A source and target phrase.
 */
public class PhrasePair {

	public PhrasePair() {}
	
	public void setSourceText(String sSourceText)
	{
		this.sourceText = sSourceText;
	}
	
	public String getSourceText()
	{	
		return sourceText;
	}

	public void setTargetText(String sTargetText)
	{
		this.targetText = sTargetText;
	}

	public String getTargetText()
	{
		return targetText;
	}

	public PhrasePair(String sSourceText, String sTargetText) {
		this.sourceText = sSourceText;
		this.targetText = sTargetText;
	}

	public String ToString() {
		return sourceText + "\t" + targetText;
	}

	private String sourceText = null;
	private String targetText = null;
}
