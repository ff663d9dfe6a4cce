/*
 * Receives URL notifications for page loading starting and finishing.
 */
package com.misaza.crazymonkey;

public interface WebViewListener {

	void	onLoading(String url);
	void	onFinished(String url);

}
