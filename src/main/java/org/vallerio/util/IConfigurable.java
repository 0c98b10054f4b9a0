package org.vallerio.util;

import java.util.Properties;

/**
 * An object configured by a Properties set.
 */
public interface IConfigurable {

	Properties getConfiguration();

	void setConfiguration(Properties cfg);

}
