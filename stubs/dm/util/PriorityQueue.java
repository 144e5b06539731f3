/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.util;

/**
 * Objects ordered by a priority: with ascending order the smallest priority comes first,
 * otherwise the largest. Equal priorities come out in the order they were added.
 * The capacity is only the starting size.
 */
public class PriorityQueue<T> {
	private final boolean ascending;
	private final java.util.PriorityQueue<Entry<T>> queue;
	private long added = 0;

	private static class Entry<T> {
		final double priority;
		final long order;
		final T value;

		Entry(double priority, long order, T value) {
			this.priority = priority;
			this.order = order;
			this.value = value;
		}
	}

	public PriorityQueue(boolean ascending, int capacity) {
		this.ascending = ascending;
		this.queue = new java.util.PriorityQueue<Entry<T>>(Math.max(1, capacity), (a, b) -> {
			int c = this.ascending ? Double.compare(a.priority, b.priority) : Double.compare(b.priority, a.priority);
			return c != 0 ? c : Long.compare(a.order, b.order);
		});
	}

	public void add(double priority, T value) {
		queue.add(new Entry<T>(priority, added++, value));
	}

	public double firstPriority() {
		return queue.element().priority;
	}

	public T removeFirst() {
		return queue.remove().value;
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public int size() {
		return queue.size();
	}
}
