/*
 * Holds one user's profile as strings (id, login name, display name, avatar, last login, score,
 * rank, cash), plus an int state code and a gid string. The eight profile strings move in and out
 * as an array in one fixed order: index 0 is the id and index 7 is the cash. getStrings writes
 * that order, and Update(String[]) and the array constructor read it back. UpdateWithState reads
 * the same array with two extra entries for the state and gid. GetUserStateString turns the state
 * code into a display label.
 */
package blocks.gphone.manager;

public class UserInfo
{
    /**
     * State codes matched by GetUserStateString. They are not consecutive, so a value in a gap
     * such as 8196 has no label.
     */
    public final static int USER_STATE_OFFLINE   = 8193;
    public final static int USER_STATE_ONLINE    = 8194;
    public final static int USER_STATE_CHAT      = 8195;
    public final static int USER_STATE_PENDING   = 8198;
    public final static int USER_STATE_WAIT_FOR_END = 8197;
    public final static int USER_STATE_GAMING    = 8202;
    public final static int USER_STATE_READY     = 8200;
    public final static int USER_STATE_WATCHING  = 8208;
    /**
     * Equals the eight entries getStrings writes and Update(String[]) reads. The state and gid are
     * not among them.
     */
    public final static int MEMBER_COUNT         = 8;
    
    private int mState;
    private String mId                = "";
    private String mAvatar            = "";
    private String mDisplayName       = "";
    private String mLastLogin         = "";
    private String mLoginName         = "";
    private String mCash              = "";
    private String mRank              = "";
    private String mScore             = "";
    /**
     * Unlike the other string fields this has no initializer. The default and full constructors
     * set it through setGid, but the array constructor does not.
     */
    private String mGid;
        
    /**
     * The string fields keep their empty-string initializers, so a new object is an offline user
     * with an empty gid.
     */
    public UserInfo()
    {
        mState = USER_STATE_OFFLINE;
        setGid("");
    }
    
    public UserInfo(String id, String login, String disp, String ava, String lastlogin, 
                    String score, String rank, String cash, int state, String gid)
    {
        mId = id;
        mAvatar = ava;
        mDisplayName = disp;
        mLastLogin = lastlogin;
        mLoginName = login;
        mState = state;
        mCash = cash;
        mRank = rank;
        mScore = score;
        setGid(gid);
    }
    
    public void Update(String id, String login, String disp, String ava, String lastlogin, 
                       String score, String rank, String cash, int state)
    {
        mId = id;
        mAvatar = ava;
        mDisplayName = disp;
        mLastLogin = lastlogin;
        mLoginName = login;
        mState = state;
        mCash = cash;
        mRank = rank;
        mScore = score;
    }
    
    /**
     * Needs at least eight entries in the getStrings order, or an ArrayIndexOutOfBoundsException
     * is thrown. The state and gid keep their current values.
     */
    public void Update(String result[])
    {
        mId          = result[0]; 
        mLoginName   = result[1];
        mDisplayName = result[2];
        mAvatar      = result[3];
        mLastLogin   = result[4];
        mScore       = result[5];
        mRank        = result[6];
        mCash        = result[7];
    }
    
    /**
     * Needs ten entries: the eight of getStrings, then the state as a decimal string and the gid.
     * For example, "8194" at index 8 sets USER_STATE_ONLINE. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException after the first eight fields are already
     * assigned, leaving the gid unchanged.
     */
    public void UpdateWithState(String result[])
    {
        mId          = result[0]; 
        mLoginName   = result[1];
        mDisplayName = result[2];
        mAvatar      = result[3];
        mLastLogin   = result[4];
        mScore       = result[5];
        mRank        = result[6];
        mCash        = result[7];
        mState       = Integer.parseInt(result[8]);
        setGid(result[9]);
    }
    
    /**
     * Reads the same eight entries as Update(String[]). mState keeps Java's default of 0, which
     * GetUserStateString maps to an empty string, and mGid stays null.
     */
    public UserInfo(String result[])
    {
        mId          = result[0]; 
        mLoginName   = result[1];
        mDisplayName = result[2];
        mAvatar      = result[3];
        mLastLogin   = result[4];
        mScore       = result[5];
        mRank        = result[6];
        mCash        = result[7];
    }
    
    /**
     * Uses the same order that Update(String[]) and the array constructor read, so the result
     * rebuilds the profile. The state and gid are not included.
     */
    public String[] getStrings()
    {
        String result[] = new String[8];
        result[0]       = mId;
        result[1]       = mLoginName;
        result[2]       = mDisplayName;
        result[3]       = mAvatar;
        result[4]       = mLastLogin;
        result[5]       = mScore;
        result[6]       = mRank;
        result[7]       = mCash;
        return result;
    }
    
    public String GetLoginName()
    {
        return mLoginName;
    }
    
    /**
     * Goes through the full constructor, so all ten values carry over. The string references are
     * shared rather than copied.
     */
    public UserInfo clone()
    {
        return new UserInfo(mId, mLoginName, mDisplayName, mAvatar, mLastLogin, mScore, mRank, mCash, mState, mGid);
    }
    
    public void SetLoginName(String login)
    {
        mLoginName = login;
    }
    
    public String GetLastLogin()
    {
        return mLastLogin;
    }
    
    public void SetLastLogin(String lastLogin)
    {
        mLastLogin = lastLogin;
    }
    
    public String GetAvatar()
    {
        return mAvatar;
    }
    
    public void SetAvatar(String avatar)
    {
        mAvatar = avatar;
    }
    
    public String GetDisplayName()
    {
        return mDisplayName;
    }
    
    public void SetDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }
    
    public int GetUserState()
    {
        return mState;
    }
    
    /**
     * Any code without a case, including 0, yields an empty string instead of an error.
     */
    public String GetUserStateString()
    {
        String result;
        switch(mState)
        {
            case USER_STATE_OFFLINE:
            result = "Offline";
            break;
            case USER_STATE_ONLINE:
            result = "Online";
            break;
            case USER_STATE_CHAT:
            result = "Chatting";
            break;
            case USER_STATE_GAMING:
            result = "Gaming";
            break;
            case USER_STATE_READY:
            result = "Ready";
            break;
            case USER_STATE_PENDING:
            result = "Waiting";
            break;
            case USER_STATE_WAIT_FOR_END:
            result = "WaitForEnd";
            break;
            case USER_STATE_WATCHING:
            result = "Watching";
            break;
            default:
            result = "";
       
        }
        return result;
    }
    
    public void SetUserState(int state)
    {
        mState = state;
    }

    public void SetScore(String mScore)
    {
        this.mScore = mScore;
    }

    public String GetScore()
    {
        return mScore;
    }

    public void SetRank(String mRank)
    {
        this.mRank = mRank;
    }

    public String GetRank()
    {
        return mRank;
    }

    public void SetCash(String mCash)
    {
        this.mCash = mCash;
    }

    public String GetCash()
    {
        return mCash;
    }

    public void setId(String mId)
    {
        this.mId = mId;
    }

    public String getId()
    {
        return mId;
    }

	public void setGid(String mGid) {
		this.mGid = mGid;
	}

	public String getGid() {
		return mGid;
	}
}
