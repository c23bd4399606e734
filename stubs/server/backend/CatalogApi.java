// Backend stand-in (the app's server can't be had): product types as reference data - the home tiles and the type tree, with their icons.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class CatalogApi {
	/** Top-level types in tile order (metal, electronic, furniture, electric, package, transport): name, colour, children. */
	private static final String[][] TREE = {
			{ "金属", "#8D6E63", "钢材", "有色金属", "废旧金属" },
			{ "电子", "#42A5F5", "电子元器件", "电路板", "仪器仪表" },
			{ "家具", "#66BB6A", "办公家具", "家居家具", "木材" },
			{ "电器", "#FFA726", "电线电缆", "开关插座", "电机" },
			{ "包装", "#AB47BC", "纸箱", "塑料包装", "托盘" },
			{ "运输", "#26A69A", "汽车配件", "物流设备", "叉车" } };

	static void register(Backend b) {
		for (String[] t : TREE) {
			// the icon: a solid square of the tile colour at half brightness
			int rgb = Integer.parseInt(t[1].substring(1), 16) >> 1 & 0x7F7F7F;
			b.store().putFile(icon(t[0]), png(48, rgb));
		}
		b.register("app/findIndexType.html", CatalogApi::tiles);
		b.register("app/findProductype.html", CatalogApi::tree);
	}

	/** The uuid of the type of that name; the same on every start, so kept products keep their type. */
	public static String typeId(String name) {
		return UUID.nameUUIDFromBytes(("type/" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** The name of the type with that uuid, or null. */
	static String name(String uuid) {
		for (String[] t : TREE) {
			for (int i = 0; i < t.length; i++) {
				if (i != 1 && typeId(t[i]).equals(uuid)) {
					return t[i];
				}
			}
		}
		return null;
	}

	/** Whether type is the wanted type or a child of it. */
	static boolean within(String type, String wanted) {
		if (type == null) {
			return false;
		}
		for (String[] t : TREE) {
			if (typeId(t[0]).equals(wanted)) {
				for (int i = 2; i < t.length; i++) {
					if (typeId(t[i]).equals(type)) {
						return true;
					}
				}
			}
		}
		return type.equals(wanted);
	}

	/** The top-level types with colour and icon (path below the server address). */
	static Reply tiles(Request r) {
		List<Object> rows = new ArrayList<Object>();
		for (String[] t : TREE) {
			rows.add(Json.obj("uuid", typeId(t[0]), "name", t[0], "color", t[1], "img", "upload/" + icon(t[0])));
		}
		return Reply.ok(rows);
	}

	/** The whole tree: parents with puid null, each with its children under "childs". */
	static Reply tree(Request r) {
		List<Object> rows = new ArrayList<Object>();
		for (String[] t : TREE) {
			List<Object> childs = new ArrayList<Object>();
			for (int i = 2; i < t.length; i++) {
				childs.add(Json.obj("uuid", typeId(t[i]), "name", t[i], "puid", typeId(t[0])));
			}
			rows.add(Json.obj("uuid", typeId(t[0]), "name", t[0], "puid", null, "childs", childs));
		}
		return Reply.ok(rows);
	}

	private static String icon(String name) {
		return "type/" + typeId(name) + ".png";
	}

	/** A size x size PNG of one colour (8-bit RGB, rows unfiltered). */
	private static byte[] png(int size, int rgb) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(pixels);
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] head = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(head);
		crc.update(data);
		int32(out, data.length);
		out.write(head);
		out.write(data);
		int32(out, crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, long v) {
		out.write((int) (v >> 24));
		out.write((int) (v >> 16));
		out.write((int) (v >> 8));
		out.write((int) v);
	}
}
