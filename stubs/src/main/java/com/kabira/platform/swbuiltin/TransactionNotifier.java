package com.kabira.platform.swbuiltin;

import com.kabira.platform.Transaction;

/**
 * Stand-in for the host runtime: told of the end of the transaction it was made in.
 */
public abstract class TransactionNotifier
{
    protected TransactionNotifier()
    {
        Transaction.register(this);
    }

    public void onPrepare()
    {
    }

    public void onCommit()
    {
    }

    public void onRollback()
    {
    }
}
