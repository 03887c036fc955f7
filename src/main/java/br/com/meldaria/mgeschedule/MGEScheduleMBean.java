/*
 * Management contract with start and stop operations; implementations must also be Serializable.
 */
package br.com.meldaria.mgeschedule;

import java.io.Serializable;

public interface MGEScheduleMBean extends Serializable {
	public void start();
	
	public void stop();

}
