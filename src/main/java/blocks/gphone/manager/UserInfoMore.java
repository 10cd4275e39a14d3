/*
 * Holds a user's contact details as six strings, filled from an array in the order email,
 * telephone, address, city, zip, country. The constructor and update both read those positions
 * through the setters, so the array needs at least six entries or ArrayIndexOutOfBoundsException
 * is thrown.
 */
package blocks.gphone.manager;

public class UserInfoMore
{
    private String mEmail;
    private String mTel;
    private String mAddress;
    private String mCity;
    private String mZip;
    private String mCountry;
    
    public UserInfoMore(String[] result)
    {
        setEmail(result[0]);
        setTel(result[1]);
        setAddress(result[2]);
        setCity(result[3]);
        setZip(result[4]);
        setCountry(result[5]);
    }
    
    /**
     * Overwrites all six fields in one call. The matching setter changes a single value without
     * touching the rest.
     */
    public void update(String[] result)
    {
        setEmail(result[0]);
        setTel(result[1]);
        setAddress(result[2]);
        setCity(result[3]);
        setZip(result[4]);
        setCountry(result[5]);
    }

    public void setEmail(String mEmail)
    {
        this.mEmail = mEmail;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setTel(String mTel)
    {
        this.mTel = mTel;
    }

    public String getTel()
    {
        return mTel;
    }

    public void setAddress(String mAddress)
    {
        this.mAddress = mAddress;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public void setCity(String mCity)
    {
        this.mCity = mCity;
    }

    public String getCity()
    {
        return mCity;
    }

    public void setZip(String mZip)
    {
        this.mZip = mZip;
    }

    public String getZip()
    {
        return mZip;
    }

    public void setCountry(String mCountry)
    {
        this.mCountry = mCountry;
    }

    public String getCountry()
    {
        return mCountry;
    }
}
