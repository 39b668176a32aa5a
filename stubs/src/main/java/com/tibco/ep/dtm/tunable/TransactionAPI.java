package com.tibco.ep.dtm.tunable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: records the node's transaction settings.
 */
public final class TransactionAPI
{
    private static final Logger logger = LoggerFactory.getLogger(TransactionAPI.class);

    private TransactionAPI()
    {
    }

    public static void setNumberCompletedTransactions(int value)
    {
        logger.info("Transaction numberCompletedTransactions set to {}", value);
    }

    public static void setTimeoutSeconds(int value)
    {
        logger.info("Transaction timeoutSeconds set to {}", value);
    }

    public static void setMaximumBackoffMilliseconds(int value)
    {
        logger.info("Transaction maximumBackoffMilliseconds set to {}", value);
    }
}
