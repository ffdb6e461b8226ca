package gikoomlp.core.pulltorefresh.library;

/**
 * The texts of the header a pull-to-refresh list shows above its content.
 */
public interface ILoadingLayout {

	/**
	 * Sets the "last updated" line under the state text; empty hides it.
	 */
	public void setLastUpdatedLabel(CharSequence label);
}
