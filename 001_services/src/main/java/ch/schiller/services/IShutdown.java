package ch.schiller.services;

/**
 * Both calls delegate to the application's own shutdown path; force skips only the questions about
 * unsaved recordings, not the shutdown sequence itself.
 */
public interface IShutdown
{
	/**
	 * Shutdown the system. <br/>
	 * The application will be shut down the same way like it is done by the application itself
	 *
	 * @param force With force the application will be shut down without further notice,
	 * meaning open questions regarding unsaved recordings won't be asked.
	 */
	void shutdown(boolean force);

	/**
	 * Shutdown and restart the system. <br/>
	 * The application will be shut down the same way like it is done by the application itself
	 *
	 * @param force With force the application will be shut down without further notice,
	 * meaning open questions regarding unsaved recordings won't be asked.
	 */
	void restart(boolean force);
}
