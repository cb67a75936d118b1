/*
 * Turns an entered password into one of three outcomes: a log level change, a user level login, or
 * a switch of backend environment. The chosen user level and environment are kept in
 * SharedPreferences across restarts. newUserLevelPassword hashes the input with SHA-256 and
 * compares the lowercase hex string against fixed hashes and branding-supplied hashes in a fixed
 * order, and the first match wins. Log level matches notify LogLevelListeners. Level and
 * environment matches notify UserLoginListeners, and environment matches also notify
 * EnvironmentChangedListeners first. Anything else falls back to the default access level and
 * reports a failed login, after the developer check, which also needs a current year-month prefix.
 */
package nl.peldevel.servicetoolapp.business.controller.userlevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;

public class UserLevelController
{
	/**
	 * Each constant holds a short identifier, a base URL and a client identity name. The
	 * identifier is what storeConfiguration saves and what restoreConfiguration matches.
	 */
	static public enum Environment
	{
		PRODUCTION_PRODUCTION("PsPd", "https://www.prod2.csapp.service.example", "www.prod2.csapp.bdrthermea.com.p12"),
		PRODUCTION_TEST("PsTd", "https://www.t.prod2.csapp.service.example", "www.t.prod2.csapp.bdrthermea.com.p12"),
		ACCEPTANCE_PRODUCTION("AsPd", "https://www.acc2.csapp.service.example", "www.acc2.csapp.bdrthermea.com.p12"),
		ACCEPTANCE_TEST("AsTd", "https://www.t.acc2.csapp.service.example", "www.t.acc2.csapp.bdrthermea.com.p12");

		private final String identifier;
		private final String url;
		private final String clientIdentity;

		private Environment(String identifier, String url, String clientIdentity)
		{
			this.identifier = identifier;
			this.url = url;
			this.clientIdentity = clientIdentity;
		}

		public String getIdentifier()
		{
			return identifier;
		}

		public String getUrl()
		{
			return url;
		}

		public String getClientIdentity()
		{
			return clientIdentity;
		}
	}

	static public enum UserLevel
	{
		USER(0),
		SERVICE(1),
		EXPERT(2),
		MANUFACTURER(3),
		DEVELOPER(4);

		private final int value;

		/**
		 * The map is filled in the static block, after all constants exist, so lookups by number
		 * work from first use.
		 */
		private static Map<Integer, UserLevel> map = new HashMap<>();

		static
		{
			for (UserLevel leverType : UserLevel.values())
			{
				map.put(leverType.value, leverType);
			}
		}

		private UserLevel(int userLevelType)
		{
			value = userLevelType;
		}

		/**
		 * This overload beside the built-in valueOf(String) returns null for any number outside 0
		 * to 4.
		 */
		public static UserLevel valueOf(int userLevelType)
		{
			return map.get(userLevelType);
		}

		public static UserLevel getByGroupId(String groupId)
		{
			try
			{
				// Group ids are one-based: "2" gives SERVICE and "1" gives USER, "0" maps to -1
				// and returns null, and a non-number is caught and gives USER.
				int id = Integer.valueOf(groupId) - 1;
				return UserLevel.map.get(id);

			}
			catch (Exception e)
			{
				return USER;
			}

		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * The following keys are looked up in the branding data for the default level and the
	 * per-level password hashes.
	 */
	private static final String DEFAULT_ACCESS_LEVEL = "default.access.level";
	private static final String SERVICE = "service";
	private static final String EXPERT = "expert";
	private static final String MANUFACTURER = "manufacturer";
	private static final String DEVELOPER = "developer";

	private static final String ENVIRONMENT = "environment";

	/**
	 * This is the SharedPreferences file name; USER_LEVEL and ENVIRONMENT are the keys inside it.
	 */
	private static final String USER_LEVEL_PREFERENCES = "user.level.preferences";
	private static final String USER_LEVEL = "user.level";

	// SHA-256 hashes van de log level wachtwoorden
	private static final String LOG_LEVEL_0 = "59608039d98e0cdba505182f59d1b3f1ba10525910db49134ddfea0992af08b4";
	private static final String LOG_LEVEL_1 = "9c90fa2c8e01cc7a82bb45291fa6eec95783cc1b5e1d19c36e35967f2d2e9a07";
	private static final String LOG_LEVEL_2 = "07d114f1be3d738bc6c610d1e53ef2621d232b8d60f85af7694e1d91a1db47a0";
	private static final String LOG_LEVEL_3 = "8579d490d6372d50dc1d81015d826ee481eb2ffc0ff5854795d1c2adb2dcdf67";
	private static final String LOG_LEVEL_4 = "1286ef0e8556dd1c85b850db6891b53d8564003585285f2ac4aafe7e0af69f0f";

	private static final String PROD_ENV_PROD_DATA = "80e8689c4af46a83f2608ed21a2c5e3e807e5cd41a9d5444facc57e88f721134";
	private static final String PROD_ENV_TEST_DATA = "692c68e9aac6642e08b3290ad5fd47ea4db9bbbee872ef2b3f2aecac726a5cbc";
	private static final String ACC_ENV_PROD_DATA  = "06ff2dfdb71c62213323dd133b13745166f1746cd0f76bf8a884f9acb5defbde";
	private static final String ACC_ENV_TEST_DATA  = "cd6e1a9b84878e47e1e460295a678a74b2300092825d1cba426c2e0fc701a0e7";

	private final List<UserLoginListener> m_loginListeners;
	private final List<LogLevelListener> m_logLogLevelListeners;
	private final List<EnvironmentChangedListener> m_environmentChangedListeners;

	/**
	 * These are branding-supplied hashes compared with the lowercase hex digest, so they only
	 * match when stored in that same form.
	 */
	private final String m_serviceLevelPassword;
	private final String m_expertLevelPassword;
	private final String m_manufacturerLevelPassword;
	private final String m_developerLevelPassword;

	private final String m_productionEnvironmentAndDataPassword;
	private final String m_productionEnvironmentTestDataPassword;
	private final String m_acceptanceEnvironmentProductionDataPassword;
	private final String m_acceptanceEnvironmentTestDataPassword;

	/**
	 * Service, expert and manufacturer passwords are accepted only when that level's value is at
	 * least this threshold. The threshold is also the level restored on failure.
	 */
	private final int m_defaultAccessLevel;

	private UserLevel m_currentUserLevel;

	private Environment m_currentEnvironment;

	private final Context m_context;

	public UserLevelController(Context context, BrandingParser brandingParser)
	{
		m_loginListeners = new ArrayList<>();
		m_logLogLevelListeners = new ArrayList<>();
		m_environmentChangedListeners = new ArrayList<>();

		m_currentUserLevel = null;
		m_currentEnvironment = null;

		m_context = context;

		m_serviceLevelPassword = brandingParser.getPassword(SERVICE);
		m_expertLevelPassword = brandingParser.getPassword(EXPERT);
		m_manufacturerLevelPassword = brandingParser.getPassword(MANUFACTURER);
		m_developerLevelPassword = brandingParser.getPassword(DEVELOPER);

		m_defaultAccessLevel = Integer.valueOf(brandingParser.getProperty(DEFAULT_ACCESS_LEVEL));

		m_productionEnvironmentAndDataPassword = PROD_ENV_PROD_DATA;
		m_productionEnvironmentTestDataPassword = PROD_ENV_TEST_DATA;
		m_acceptanceEnvironmentProductionDataPassword = ACC_ENV_PROD_DATA;
		m_acceptanceEnvironmentTestDataPassword = ACC_ENV_TEST_DATA;

		// Without a context nothing is restored, and the current level and environment stay null.
		if (m_context != null)
		{
			restoreConfiguration();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void newUserLevelPassword(String password)
	{
		try
		{
			// The order of this chain matters: log-level hashes are checked before level hashes,
			// which are checked before environment hashes.
			String encodedPassword = SHA256(password);

			if (LOG_LEVEL_0.equals(encodedPassword))
			{
				MainApplication.getMainApplication().setLogLevel(0);
				sendLogLevelChanged();
			}
			else if (LOG_LEVEL_1.equals(encodedPassword))
			{
				MainApplication.getMainApplication().setLogLevel(1);
				sendLogLevelChanged();
			}
			else if (LOG_LEVEL_2.equals(encodedPassword))
			{
				MainApplication.getMainApplication().setLogLevel(2);
				sendLogLevelChanged();
			}
			else if (LOG_LEVEL_3.equals(encodedPassword))
			{
				MainApplication.getMainApplication().setLogLevel(3);
				sendLogLevelChanged();
			}
			else if (LOG_LEVEL_4.equals(encodedPassword))
			{
				MainApplication.getMainApplication().setLogLevel(4);
				sendLogLevelChanged();
			}
			else if (encodedPassword.equals(m_serviceLevelPassword) && UserLevel.SERVICE.getValue() >= m_defaultAccessLevel)
			{
				m_currentUserLevel = UserLevel.SERVICE;
				sendLoginSucceeded(false);
			}
			else if (encodedPassword.equals(m_expertLevelPassword) && UserLevel.EXPERT.getValue() >= m_defaultAccessLevel)
			{
				m_currentUserLevel = UserLevel.EXPERT;
				sendLoginSucceeded(false);
			}
			else if (encodedPassword.equals(m_manufacturerLevelPassword) && UserLevel.MANUFACTURER.getValue() >= m_defaultAccessLevel)
			{
				m_currentUserLevel = UserLevel.MANUFACTURER;
				sendLoginSucceeded(false);
			}
			else if (encodedPassword.equals(m_productionEnvironmentAndDataPassword))
			{
				m_currentEnvironment = Environment.PRODUCTION_PRODUCTION;
				sendLoginSucceeded(true);
			}
			else if (encodedPassword.equals(m_productionEnvironmentTestDataPassword))
			{
				m_currentEnvironment = Environment.PRODUCTION_TEST;
				sendLoginSucceeded(true);
			}
			else if (encodedPassword.equals(m_acceptanceEnvironmentProductionDataPassword))
			{
				m_currentEnvironment = Environment.ACCEPTANCE_PRODUCTION;
				sendLoginSucceeded(true);
			}
			else if (encodedPassword.equals(m_acceptanceEnvironmentTestDataPassword))
			{
				m_currentEnvironment = Environment.ACCEPTANCE_TEST;
				sendLoginSucceeded(true);
			}
			else
			{
				// The developer form is a six-character prefix equal to the current year and month
				// as yyyyMM, followed by text whose hash must equal the developer hash. Unlike the
				// other levels, it is not gated by the default access level.
				if (password.length() > 6)
				{
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
					String currentDate = formatter.format(calendar.getTime());

					String passwordDate = password.substring(0, 6);
					String developerLevelPassword = password.substring(6);
					String encodedDeveloperLevelPassword = SHA256(developerLevelPassword);
					if (passwordDate.equals(currentDate) && encodedDeveloperLevelPassword.equals(m_developerLevelPassword))
					{
						m_currentUserLevel = UserLevel.DEVELOPER;
						sendLoginSucceeded(false);
					}
					else
					{
						// Terug naar basis user level.
						m_currentUserLevel = UserLevel.valueOf(m_defaultAccessLevel);
						sendLoginFailed();
					}
				}
				else
				{
					// Terug naar basis user level.
					m_currentUserLevel = UserLevel.valueOf(m_defaultAccessLevel);
					sendLoginFailed();
				}
			}

			// The configuration is persisted after every outcome, including log level changes and
			// failed logins.
			storeConfiguration();
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException nsae)
		{}

	}

	private void sendLogLevelChanged()
	{
		for (LogLevelListener logLevelListener : m_logLogLevelListeners)
		{
			logLevelListener.onLogLevelChanged();
		}
	}

	private void sendLoginSucceeded(boolean environmentHasBeenChanged)
	{
		if (environmentHasBeenChanged)
		{
			// Environment listeners run before login listeners, so they see the new environment
			// before any login handling.
			for (EnvironmentChangedListener listener : m_environmentChangedListeners)
			{
				listener.environmentChanged();
			}
		}

		for (UserLoginListener loginListener : m_loginListeners)
		{
			loginListener.loginSucceeded();
		}
	}

	private void sendLoginFailed()
	{
		for (UserLoginListener loginListener : m_loginListeners)
		{
			loginListener.loginFailed();
		}
	}

	public UserLevel getCurrentUserLevel()
	{
		// When the app mode controller's isBDRPlatform check is true, a SERVICE level is reported
		// as EXPERT; the stored value stays SERVICE.
		if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform() &&
			m_currentUserLevel == UserLevel.SERVICE)
		{
			return UserLevel.EXPERT;
		}
		return m_currentUserLevel;
	}

	public UserLevel getDefaultAccessLevel()
	{
		return UserLevel.valueOf(m_defaultAccessLevel);
	}

	public Environment getCurrentEnvironment()
	{
		return m_currentEnvironment;
	}

	private void restoreConfiguration()
	{
		SharedPreferences sharedPreferences = m_context.getSharedPreferences(USER_LEVEL_PREFERENCES, Context.MODE_PRIVATE);

		// The default access level is used when nothing is stored yet. If the stored number
		// matches no constant, the level stays null.
		int userLevelValue = sharedPreferences.getInt(USER_LEVEL, m_defaultAccessLevel);

		for (UserLevel level : UserLevel.values())
		{
			if (level.getValue() == userLevelValue)
			{
				m_currentUserLevel = level;
			}
		}

		// When nothing is stored, the identifier of PRODUCTION_PRODUCTION is used.
		String environmentIdentifier = sharedPreferences.getString(ENVIRONMENT, "PsPd");

		for (Environment environment : Environment.values())
		{
			if (environment.getIdentifier().equals(environmentIdentifier))
			{
				m_currentEnvironment = environment;
			}
		}
	}

	private void storeConfiguration()
	{
		SharedPreferences sharedPreferences = m_context.getSharedPreferences(USER_LEVEL_PREFERENCES, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(USER_LEVEL, m_currentUserLevel.getValue());
		editor.putString(ENVIRONMENT, m_currentEnvironment.getIdentifier());
		// commit writes synchronously, so the values are on disk before newUserLevelPassword
		// returns.
		editor.commit();
	}

	public void setUserLoginListener(UserLoginListener loginListener)
	{
		m_loginListeners.add(loginListener);
	}

	public void removeUserLoginListener(UserLoginListener loginListener)
	{
		m_loginListeners.remove(loginListener);
	}

	public void addLogLevelListener(LogLevelListener logLevelListener)
	{
		m_logLogLevelListeners.add(logLevelListener);
	}

	public void removeLogLevelListener(LogLevelListener logLevelListener)
	{
		m_logLogLevelListeners.remove(logLevelListener);
	}

	public void setEnvironmentChangedListener(EnvironmentChangedListener environmentChangedListener)
	{
		m_environmentChangedListeners.add(environmentChangedListener);
	}

	public void removeEnvironmentChangedListener(EnvironmentChangedListener environmentChangedListener)
	{
		m_environmentChangedListeners.remove(environmentChangedListener);
	}


	private String SHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// ISO-8859-1 encodes each character of that charset as one byte, which is why
		// text.length() is used as the byte count.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		String encoded = convertToHex(md.digest());

		return encoded;

	}

	/**
	 * Each byte is written as two lowercase hex digits, high nibble first. For example, 0x3A gives
	 * "3a", and a 32-byte SHA-256 digest gives 64 characters.
	 */
	private String convertToHex(byte[] bytes)
	{
		StringBuilder buf = new StringBuilder();

		for (byte data : bytes)
		{
			// The byte is sign-extended when shifted, but masking with 0x0F keeps only its high
			// nibble. For example, 0xF0 gives 15.
			int halfbyte = (data >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9))
				{
					buf.append((char) ('0' + halfbyte));
				}
				else
				{
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
}
