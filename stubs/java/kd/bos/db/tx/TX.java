/*
 * Stand-in for the platform's transactions: a new transaction is current on its thread until it
 * is closed; the one opened last is the current one.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

	private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	public static TXHandle requiresNew() {
		TXHandle handle = new TXHandle(OPEN.get());
		OPEN.get().push(handle);
		return handle;
	}

	public static TXHandle beginNew() {
		return requiresNew();
	}

	/** The thread's current transaction, or null outside one. */
	public static TXHandle current() {
		return OPEN.get().peek();
	}
}
