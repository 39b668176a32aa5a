package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime: runs its body in a thread-local transaction, an inner one joining
 * the outer. At the end of the outermost one each registered notifier is prepared, then committed;
 * a failure in the body or in a prepare rolls every notifier back and is thrown on.
 */
public abstract class Transaction
{
    private static final ThreadLocal<Transaction> s_current = new ThreadLocal<>();
    private final String m_name;
    private final List<TransactionNotifier> m_notifiers = new ArrayList<>();

    public Transaction(String name)
    {
        m_name = name;
    }

    protected abstract void run();

    public void execute()
    {
        if (s_current.get() != null)
        {
            run();
            return;
        }
        s_current.set(this);
        try
        {
            run();
            for (TransactionNotifier notifier : new ArrayList<>(m_notifiers))
            {
                notifier.onPrepare();
            }
        }
        catch (RuntimeException | Error e)
        {
            m_notifiers.forEach(TransactionNotifier::onRollback);
            throw e;
        }
        finally
        {
            s_current.remove();
        }
        m_notifiers.forEach(TransactionNotifier::onCommit);
    }

    /**
     * Registers a notifier with the transaction of this thread.
     */
    public static void register(TransactionNotifier notifier)
    {
        Transaction current = s_current.get();
        if (current == null)
        {
            throw new IllegalStateException("No transaction for " + notifier.getClass().getSimpleName());
        }
        current.m_notifiers.add(notifier);
    }

    @Override
    public String toString()
    {
        return "Transaction " + m_name;
    }
}
