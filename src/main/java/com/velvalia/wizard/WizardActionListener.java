/*
 * Callback through which wizard fragments pass Bundle actions to their host.
 */
package com.velvalia.wizard;

import android.os.Bundle;

public interface WizardActionListener {
	void dispatch(Bundle data);
}
