/*
 * Stores Rule objects in an array of slots chosen from each rule's getChain() value; a slot is
 * null, a single Rule, or a DisorderList of the distinct rules that landed there. put skips rules
 * already present and, once count passes 90% of the array length, calls dynamicCapcity to re-put
 * every rule into an array 3000 slots longer. get returns the raw slot, so callers must tell a
 * lone Rule from a list.
 */
package adblock.util;

import adblock.rule.Rule;

import java.util.Iterator;

public class HashTable<K extends Rule> {
	private Object[] slots = new Object[1000 * 2];
	private int count = 0;

	public void put(K rule) {
		if (rule == null) {
			return;

		}
		int chain = rule.getChain();
		// With the initial 2000 slots, a chain of 4000 maps to 4000 % 1999 = 2.
		int index = chain % (slots.length - 1);
		Object obVal = slots[index];
		if (slots[index] == null) {
			slots[index] = rule;
			count++;

		} else if (obVal instanceof Rule) {
			if (obVal.equals(rule)) {
				return;
			} else {
				// The second distinct rule on a slot turns it into a list holding both rules.
				DisorderList<K> list = new DisorderList<K>(5);
				list.add((K) obVal);
				slots[index] = list;
				list.add(rule);
				count++;
			}
		} else {
			DisorderList<K> list = (DisorderList<K>) obVal;
			if (list.indexOf(rule) == -1) {
				list.add(rule);
				count++;
			}
		}

		if (count > (slots.length * 0.90f)) {
			dynamicCapcity();
		}
	}

	public Object get(int hashcode) {
		int index = hashcode % (slots.length - 1);

		return slots[index];
	}

	public void clear() {
		slots = new Object[1000 * 2];
		count = 0;
	}

	public boolean remove(String ruleText) {
		for (int i = 0; i < slots.length; i++) {
			Object val = slots[i];
			if (val == null) {
				continue;
			}
			if (val instanceof Rule) {
				if (val.equals(ruleText)) {
					slots[i] = null;
					count--;
					return true;
				}
				continue;

			}

			DisorderList list = (DisorderList<K>) slots[i];
			if (list.remove(ruleText)) {
				count--;
				return true;
			}
		}
		return false;
	}

	public int size() {
		return count;
	}

	public void dynamicCapcity() {
		Object[] oldSlots = slots;
		slots = new Object[oldSlots.length + 3000];
		// count restarts at zero because put counts each rule again as it is reinserted.
		count = 0;
		for (int i = 0; i < oldSlots.length; i++) {
			Object obVal = oldSlots[i];
			if (obVal == null) {
				continue;
			}
			if (obVal instanceof Rule) {
				put((K) obVal);
			} else {
				DisorderList<K> list = (DisorderList<K>) obVal;
				Iterator<K> iter = list.iterator();
				while (iter.hasNext()) {
					put(iter.next());
				}
			}

		}

	}
}
