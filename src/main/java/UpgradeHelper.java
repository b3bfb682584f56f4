/**
 * The hooks an upgrade helper (egvm_win_<version>_<n>I) offers EgCheckUpgradeThread.
 */
public interface UpgradeHelper {

	void preInstallProcessing();

	void filePreProcessing(String filename);

	void filePostProcessing(String filename);

	void postInstallProcessing();
}
