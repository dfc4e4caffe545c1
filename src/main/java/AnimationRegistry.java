/*
 * Keeps loaded Animation objects in a static Hashtable keyed by id, filled set by set from the
 * animIds tables, where -1 marks an empty entry. Loading is paged at 300 entries; getAnimation
 * reads only the cache, while createAnimation builds a new uncached instance on every call.
 */
import java.util.Hashtable;

public class AnimationRegistry {

	private static Hashtable cache = new Hashtable();

	private static final int[][] animIds = {
		new int[0],
		new int[] { 65594 },
		new int[] { 
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1 
		},
		new int[] {
				-1, 65644, 65633, 65634, 65664, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65697
		},
		new int[] {
				65608, 65688, 65611, 65617, 65620, 65669, 65667, 
				65670, 65651, 65675, 65676, 65615, 65593, 65595, 
				65592, 65598, 65602, 65597, 65609, 65599, 65596, 
				-1, -1, 65590, 65591, 65711, 65639, 65677, 65678, 
				-1, -1, -1, -1, 65654, 65666, 65668, 65649
		}
	};

	public static int getPageCount(int set) {
		// With 37 entries this gives 1 page; exactly 300 entries give 2, the second loading
		// nothing.
		return 1 + animIds[set].length / 300;
	}

	public static void loadPage(int set, int page) {
		for (int i = page * 300; i < (page + 1) * 300 
				&& i < animIds[set].length; i++) {
			loadEntry(set, i);
		}
	}

	public static void loadEntry(int set, int index) {
		Assert.check(index >= 0 && index < animIds[set].length, 
				"Illegal loading step");

		if (index < animIds[set].length) {
			int id = animIds[set][index];
			// Empty entries and ids already cached are skipped, so repeated loads cost only a
			// lookup.
			if (id == -1) return;

			Integer key = new Integer(id);
			Animation anim = (Animation) cache.get(key);
			if (anim != null) return;

			anim = new Animation(Animation.loadData(id), true);
			cache.put(key, anim);
		}
	}

	public static void unload(int set) {
	}

	public static Animation getAnimation(int id) {
		// Returns null for -1 or for an id not yet loaded, warning in the latter case.
		if (id == -1) return null;

		Animation anim = (Animation) cache.get(new Integer(id));
		if (anim == null) {
			Assert.warn(new StringBuffer()
					.append("Warning: Animation ")
					.append(id)
					.append(" has not been loaded").toString());
		}
		return anim;
	}

	public static Animation createAnimation(int id) {
		// Ids of 0 or below yield null.
		if (id > 0) {
			return new Animation(Animation.loadData(id));
		}
		return null;
	}
}
