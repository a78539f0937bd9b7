package com.lantara.android.shared.model;

// The unpaid rides of one currency: how many and their total in cents.
public class UnpaidRides
{
    private String currency;
    private int count;
    private int total;

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }
}
