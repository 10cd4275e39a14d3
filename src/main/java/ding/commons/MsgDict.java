/*
 * Gathers the integer message-type codes as compile-time constants in one holder. The C_ and S_
 * name prefixes split them into two families, and many codes pair with a partner one value away,
 * for example C_GET_SINGLE_ITEM_INFO 2054 and S_GET_SINGLE_ITEM_INFO 2055. Decimal and hex
 * literals are mixed, so compare values numerically before adding a code. As constants, these
 * values are inlined into the classes that use them, so changing one needs those classes
 * recompiled.
 */
package ding.commons;

/**
 * Has no instance state; every member is a public static final int.
 */
public class MsgDict {

    // Status code

    // Client connection related
    public static final int C_CONNECT_TO_SERVER = 1280;

    /**
     * 256 is 0x0100; the connection codes step by 0x100 (256, 512, 768), while C_CONNECT_TO_SERVER
     * is 1280, that is 0x0500.
     */
    public static final int C_DISCONNECT_FROM_SERVER = 256;

    // Server connection related
    public static final int S_CONNECT_TO_CLIENT = 512;

    public static final int S_DISCONNECT_FROM_CLIENT = 768;

    /**
     * 2049 is 0x0801, one above S_GET_USER_INFO at 0x0800, so in this pair the S_ code is the
     * lower one.
     */
    public static final int C_GET_USER_INFO = 2049;

    public static final int S_GET_USER_INFO = 2048;

    public static final int C_GET_MORE_USER_INFO = 2050;

    public static final int S_GET_MORE_USER_INFO = 2051;

    // Confirmation related
    public static final int C_AUTHENTICATION_USER_INFO = 1536;

    /**
     * 1792 is 0x0700 and S_AUTHENTICATION_FAILED 1024 is 0x0400, so pass and fail are two separate
     * type codes.
     */
    public static final int S_AUTHENTICATION_PASSED = 1792;

    public static final int S_AUTHENTICATION_FAILED = 1024;

    // Info related
    public static final int C_GET_ITEM_LIST_INFO = 2052;
    public static final int S_GET_ITEM_LIST_INFO = 2053;

    public static final int C_GET_SINGLE_ITEM_INFO = 2054;
    public static final int S_GET_SINGLE_ITEM_INFO = 2055;

    // User Update related
    public static final int C_UPDATE_USER_INFO = 2056;
    public static final int S_UPDATE_USER_INFO = 2057;

    /**
     * 2083 is 0x0823, just after the game room list pair at 0x0820 and 0x0821, though it is
     * declared before them.
     */
    public static final int C_UPDATE_USER_AVATAR = 2083;
    public static final int S_UPDATE_USER_AVATAR = 2084;

    /**
     * 2064 is 0x0810, so in hex it follows 2057 (0x0809) directly while the decimal values skip
     * 2058 to 2063.
     */
    public static final int C_GET_ONLINE_USER_LIST = 2064;
    public static final int S_GET_ONLINE_USER_LIST = 2065;

    // Game Room related
    public static final int C_GET_GAME_ROOM_INFO = 2069;
    public static final int S_GET_GAME_ROOM_INFO = 2070;

    public static final int C_GET_GAME_ROOM_LIST = 2080;
    public static final int S_GET_GAME_ROOM_LIST = 2081;

    // Chat related
    public static final int C_PUBLIC_CHAT = 2560;
    public static final int S_PUBLIC_CHAT = 2561;

    /**
     * 2562 is 0x0A02, next to the public chat pair at 0x0A00 and 0x0A01, and it has no C_ partner.
     */
    public static final int S_BROADCAST_MESSAGE = 2562;

    /**
     * 2816 is 0x0B00, one 0x100 block above public chat; 2819 below leaves 0x0B02 unused.
     */
    public static final int C_WHISPER_CHAT = 2816;
    public static final int S_WHISPER_CHAT = 2817;

    public static final int S_WHISPER_CHAT_INFO = 2819;

    /**
     * 2304 is 0x0900, alone in its block with no C_ partner.
     */
    public static final int S_VIEW_OTHER_USER_INFO = 2304;

    // Match making related
    public static final int C_REQUEST_QUICK_GAME = 0x0C00;
    /**
     * 0x0C03 is three above C_REQUEST_QUICK_GAME, not one.
     */
    public static final int S_REQUEST_QUICK_GAME = 0x0C03;

    public static final int C_REQUEST_ADV_GAME = 0x0D00;

    public static final int C_REQUEST_REMATCH = 0x0E00;

    public static final int C_UPDATE_GAME_LIST = 0x0F00;

    public static final int S_UPDATE_GAME_LIST = 0x0F03;

    /**
     * 0x0A04 falls in the same 0x0Axx block as the decimal chat codes 2560 to 2562.
     */
    public static final int C_INGAME_CHAT = 0x0A04;

    public static final int S_INGAME_CHAT = 0x0A05;

    // Server main system
    public static final int C_SERVER_INFO = 0x1101;

    public static final int S_SERVER_INFO = 0x1103;

    public static final int S_CONSOLE_INFO = 0x1140;

    /**
     * The game room lifecycle codes 0x1000 to 0x1006 interleave C_ and S_ values, e.g.
     * C_LEAVE_GAME_ROOM 0x1001 and S_LEAVE_GAME_ROOM 0x1004.
     */
    public static final int S_START_GAME = 0x1000;

    public static final int S_END_MATCH = 0x1003;

    public static final int C_LEAVE_GAME_ROOM = 0x1001;
    public static final int S_LEAVE_GAME_ROOM = 0x1004;

    public static final int C_WAIT_FOR_END = 0x1005;
    public static final int S_WAIT_FOR_END = 0x1006;

    public static final int C_END_MATCH = 0x1002;

    /**
     * 0x1011 has no C_ partner in this class.
     */
    public static final int S_DATA_CHANGE_ON_END_MATCH = 0x1011;

    public static final int C_CREATE_GAME_ROOM = 0x1020;

    public static final int S_CREATE_GAME_ROOM = 0x1021;

    public static final int C_JOIN_GAME_ROOM = 0x1025;

    public static final int S_JOIN_GAME_ROOM = 0x1026;

    public static final int C_AUTO_JOIN_GAME_ROOM = 0x1029;

    public static final int S_AUTO_JOIN_GAME_ROOM = 0x102A;

    public static final int C_SET_READY = 0x1030;

    public static final int S_SET_READY = 0x1031;

    public static final int C_SET_AWAY = 0x1032;

    public static final int S_SET_AWAY = 0x1033;

    public static final int C_SET_BACK = 0x1034;

    public static final int S_SET_BACK = 0x1035;

    public static final int C_USE_ITEM = 0x1185;

    public static final int S_USE_ITEM = 0x1186;

    public static final int C_USE_ITEM_CONFIRM = 0x11BC;

    public static final int S_USE_ITEM_CONFIRM = 0x11BD;

    /**
     * 0x1180 has no C_ partner; it sits just below the item codes at 0x1185 and 0x1186.
     */
    public static final int S_SYSTEM_ALERT = 0x1180;

    public static final int C_USE_EMO = 0x1188;

    public static final int S_USE_EMO = 0x1189;

    public static final int C_MUTE_PLAYER = 0x11A6;

    public static final int S_MUTE_PLAYER = 0x11A7;

    public static final int C_SUSPEND_PLAYER = 0x11A8;

    public static final int S_SUSPEND_PLAYER = 0x11A9;

    public static final int S_TOAST_S = 0x11AA;

    public static final int S_TOAST_L = 0x11AB;

    // Server mail system
    public static final int C_GET_MAILS = 0x1159;
    public static final int S_GET_MAILS = 0x115A;

    public static final int C_ADD_MAIL = 0x115D;
    public static final int S_ADD_MAIL = 0x115E;

    /**
     * 0x1162 has no C_ partner, unlike the other mail codes 0x1159 to 0x1160.
     */
    public static final int S_PUSH_MAIL = 0x1162;

    public static final int C_REMOVE_MAIL = 0x115F;
    public static final int S_REMOVE_MAIL = 0x1160;

    public static final int C_GET_MAIL_CONTENT = 0x115B;
    public static final int S_GET_MAIL_CONTENT = 0x115C;

    // Server friend system
    public static final int C_GET_FRIEND_LIST = 0x1148;
    public static final int S_GET_FRIEND_LIST = 0x1149;

    /**
     * 0x1123 is three above C_ROOM_INVITATION 0x1120, which is declared further down.
     */
    public static final int S_ROOM_INVITATION = 0x1123;

    public static final int C_GET_FRIEND = 0x11B8;
    public static final int S_GET_FRIEND = 0x11B9;

    public static final int C_ADD_FRIEND = 0x1153;
    public static final int S_ADD_FRIEND = 0x1154;

    public static final int C_REMOVE_FRIEND = 0x1150;
    public static final int S_REMOVE_FRIEND = 0x1151;

    public static final int C_UPDATE_FRIEND_LIST = 0x114C;
    public static final int S_UPDATE_FRIEND_LIST = 0x114D;

    public static final int C_ROOM_INVITATION = 0x1120;

    public static final int C_REQUEST_DRAW = 0x1145;
    public static final int S_REQUEST_DRAW = 0x1146;


    /**
     * C_ACTIVE 0x1171 is one above S_ACTIVE 0x1170; the score, cash and poke pairs likewise put
     * the S_ code first.
     */
    public static final int C_ACTIVE = 0x1171;
    public static final int S_ACTIVE = 0x1170;

    public static final int C_GET_UNREAD_MAIL_HEAD = 0x11B4;
    public static final int S_GET_UNREAD_MAIL_HEAD = 0x11B5;

    public static final int C_GET_ALL_MAIL_HEAD = 0x11B6;
    public static final int S_GET_ALL_MAIL_HEAD = 0x11B7;

    public static final int C_CHANGE_SCORE = 0x1166;
    public static final int S_CHANGE_SCORE = 0x1165;

    public static final int C_CHANGE_CASH = 0x1168;
    public static final int S_CHANGE_CASH = 0x1167;

    public static final int C_CHANGE_PASSWORD=0x1169;
    public static final int S_CHANGE_PASSWORD=0x116a;

    public static final int C_REMOVE_ALL_MAIL = 0x11B2;
    /**
     * Holds the same value 0x11B2 as C_REMOVE_ALL_MAIL, so a comparison against either name
     * matches both.
     */
    public static final int S_REMOVE_ALL_MAIL = 0x11B2;

    public static final int C_INCORRECT_SEND_ID = 0x11B0;
    public static final int S_INCORRECT_SEND_ID = 0x11B1;

    public static final int C_LAST_CORRECT_SEND_ID = 0x11AE;
    public static final int S_LAST_CORRECT_SEND_ID = 0x11AF;

    public static final int S_GET_OPPONENT_INFO = 0x1111;

    public static final int C_GET_USER_RANK = 0x1130;

    public static final int S_GET_USER_RANK = 0x1131;

    public static final int C_GET_USER_MATCH_INFO = 0x1192;

    public static final int S_GET_USER_MATCH_INFO = 0x1193;

    /**
     * The game view codes are 0x3001, 0x3003 and 0x3004, leaving 0x3002 unused here.
     */
    public static final int C_UPDATE_GAME_VIEW1 = 0x3001;

    public static final int C_UPDATE_GAME_VIEW2 = 0x3003;

    public static final int C_UPDATE_GAME_VIEW3 = 0x3004;

    /**
     * S_MOVE 0x2004 is two above C_MOVE, while S_NEXT 0x2005 is four below C_NEXT 0x2009.
     */
    public static final int C_MOVE = 0x2002;

    public static final int S_MOVE = 0x2004;

    public static final int C_NEXT = 0x2009;

    public static final int S_NEXT = 0x2005;

    /**
     * 0x10000 is 65536, the first value above 0xFFFF, so this group and the 0x2xxxx group need
     * more than 16 bits; Msg keeps its type in an int, which holds them.
     */
    public static final int S_A = 0x10000;

    public static final int S_B = 0x10001;

    public static final int S_C = 0x10002;

    public static final int S_AI = 0x11000;

    /**
     * S_NONE 0x20001 lies between S_STAY 0x20000 and S_TIE 0x20002, though it is declared first.
     */
    public static final int S_NONE = 0x20001;

    public static final int S_STAY = 0x20000;

    public static final int S_TIE = 0x20002;

    /**
     * C_SIGN_UP 0x2010 and S_SIGN_UP 0x2012 are two apart.
     */
    public static final int C_SIGN_UP = 0x2010;

    public static final int S_SIGN_UP = 0x2012;

    /**
     * 0x10005 continues the 0x10000 run after S_C 0x10002, with S_D 0x10003 and S_E 0x10004
     * declared after it.
     */
    public static final int S_R = 0x10005;

    public static final int S_D = 0x10003;

    public static final int S_E = 0x10004;

    public static final int S_G = 0x10006;

    public static final int S_H = 0x10007;

    public static final int C_LINK_ACCOUNT = 0x11A0;

    public static final int S_LINK_ACCOUNT = 0x11A1;

    public static final int C_RECOVER_ACCOUNT = 0x11A3;

    public static final int S_RECOVER_ACCOUNT = 0x11A4;

    public static final int C_UPDATE_GAME_BOARD = 0x119A;
    public static final int S_UPDATE_GAME_BOARD = 0x119B;

    /**
     * The 0x5000 and 0x5001 codes are the only ones in the 0x5xxx range.
     */
    public static final int C_CONNECTION_ERROR_GAME_SERVER = 0x5000;

    public static final int C_CONNECTION_ERROR_INFO_SERVER = 0x5001;

    public static final int C_POKE = 0x116E;

    public static final int S_POKE = 0x116D;
    
    public static final int C_BIND_COMMON_SOCKET = 0x1195;

    public static final int S_BIND_COMMON_SOCKET = 0x1196;

    /**
     * 0x1199 has no S_ partner; 0x1197 and 0x1198 are unused here.
     */
    public static final int C_COMMON_SOCKET_FAILED = 0x1199;
}
