/**
 * Holds encoded model bytes, which Model.get decodes, with two integer fields.
 */
public final class ModelData {

	public final byte[] data;
	public int paramB;
	public int paramD;

	public ModelData(byte[] data) {
		this.data = data;
	}
}
