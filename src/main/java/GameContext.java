/*
 * Opens one pak resource and hands out its entries by name. A pak is a big-endian int count of
 * entries, then for each entry its name (as DataOutput.writeUTF writes it), a big-endian int
 * length and that many bytes. enterLevel creates one per room and releases it once the map is
 * read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class GameContext {
    private Hashtable entries = new Hashtable();

    public GameContext(String pakPath) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(pakPath));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(name, data);
            }
            in.close();
        } catch (IOException ex) {
            System.out.println("Can't read pak " + pakPath);
        }
    }

    /**
     * The bytes of the named entry, or null when the pak holds no such entry.
     */
    public byte[] loadData(String name) {
        return (byte[]) entries.get(name);
    }

    public void release() {
        entries = null;
    }
}
