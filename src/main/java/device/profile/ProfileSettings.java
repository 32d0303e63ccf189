/*
 * Numeric tuning values that every device profile class must supply.
 */
package device.profile;

public interface ProfileSettings {

	float getWidthFactor();

	float getRatio();

	int getMaxDepth();

	float getScaleFactor();
	
	int getFrameCount();

}
