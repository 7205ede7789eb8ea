/*
 * Loads model records from two gzip-compressed files on disk and turns each one into a ModelData
 * stored by id in the static models array. loadArchive inflates both files and reads a record
 * count. For each record it reads a slot number from the data stream, fills the decoder at that
 * slot through readModel, and copies the result with storeModel. Field tags and tag 5's bytes come
 * from the index stream, while the record count, slot numbers and tag 5 lengths come from the data
 * stream, so both streams must be read in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ModelDecoder {
    /**
     * Both static arrays are shared across loads and are sized once, by the count in the first
     * file loaded.
     */
    public static ModelData[] models = null;
    public static ModelDecoder[] decoders;
    public String name = TextTable.instance.get(29515);
    public int id = -1;
    public int paramB = 0;
    public int paramD = 0;
    public byte[] data = null;

    /**
     * Requires models to exist and decoder.id to be a valid index into it. The ModelData is built
     * from the raw bytes and then given the two params.
     */
    public static final void storeModel(ModelDecoder decoder) {
        models[decoder.id] = new ModelData(decoder.data);
        models[decoder.id].paramB = decoder.paramB;
        models[decoder.id].paramD = decoder.paramD;
    }

    public static final void loadArchive(Archive archive) {
        try {
            ByteBuffer modelsData = new ByteBuffer(DiskLoader.load(Logger.getDirectory() + TextTable.instance.get(29489)));
            ByteBuffer modelsIndex = new ByteBuffer(DiskLoader.load(Logger.getDirectory() + TextTable.instance.get(29501)));
            DataInputStream dataStream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(modelsData.bytes)));
            DataInputStream indexStream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(modelsIndex.bytes)));
            int modelCount = dataStream.readInt();
            // Later loads reuse the arrays from the first load, so a file with ids past that first
            // count fails a range check below.
            if (decoders == null) {
                decoders = new ModelDecoder[modelCount];
                models = new ModelData[modelCount];
            }
            for (int i = 0; i < modelCount; i++) {
                int modelId = dataStream.readInt();
                if (modelId < 0 || modelId >= decoders.length) {
                    throw new IOException("Model id out of range: " + modelId);
                }
                // A decoder already in the slot is reused, so any field its new record does not
                // tag keeps its earlier value.
                if (decoders[modelId] == null) {
                    decoders[modelId] = new ModelDecoder();
                }
                decoders[modelId].readModel(dataStream, indexStream);
                // The slot number and the record's own id are separate values. A new decoder whose
                // record has no tag 1 keeps id -1 and is rejected here.
                if (decoders[modelId].id < 0 || decoders[modelId].id >= models.length) {
                    throw new IOException("Model id out of range: " + decoders[modelId].id);
                }
                storeModel(decoders[modelId]);
            }
            dataStream.close();
            indexStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void readModel(DataInputStream dataStream, DataInputStream indexStream) throws IOException {
        // Tagged fields until a zero tag; the byte length of tag 5 comes from the other stream.
        while (true) {
            byte tag = indexStream.readByte();
            if (tag == 0) {
                break;
            }
            if (tag == 1) {
                // readShort is signed, so stored values above 32767 come back negative and then
                // fail the range check in loadArchive.
                this.id = indexStream.readShort();
            } else if (tag == 2) {
                this.name = indexStream.readUTF();
            } else if (tag == 3) {
                this.paramB = indexStream.readShort();
            } else if (tag == 4) {
                this.paramD = indexStream.readShort();
            } else if (tag == 5) {
                int dataLength = dataStream.readInt();
                byte[] modelData = readBytes(indexStream, dataLength);
                this.data = modelData;
            }
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid data length: " + length);
        }
        // Capacity starts at no more than 8192 bytes, so a large declared length is not allocated
        // in full before the data arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        // read may return fewer bytes than asked, so the loop repeats until all the bytes arrive.
        // A length of 20000 with full reads takes 8192, 8192 and then 3616. A length of zero
        // returns an empty array, and running out early throws EOFException.
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
}
