package valvadex.util;

/**
 * A synchronized queue, so one thread may add while another takes.
 */
public class LinkedList<E> {
	private final java.util.LinkedList<E> list = new java.util.LinkedList<E>();

	public synchronized void add(E e) {
		list.add(e);
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized E removeFirst() {
		// Throws NoSuchElementException when empty; with several takers, checking size first does
		// not promise an element.
		return list.removeFirst();
	}

	public synchronized <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}
}
