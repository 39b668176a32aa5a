package com.kabira.platform;

/**
 * Stand-in for the host runtime: a value that a call hands back through its parameter.
 */
public class OutParameter<T>
{
    private T m_value;

    public T getValue()
    {
        return m_value;
    }

    public void setValue(T value)
    {
        m_value = value;
    }
}
