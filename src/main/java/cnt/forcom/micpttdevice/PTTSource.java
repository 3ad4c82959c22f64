package cnt.forcom.micpttdevice;

/**
 * Интерфейс ввода-вывода для устройств канала ввода сигналов PTT
 *
 */
public interface PTTSource
{

	/**
	 * Интерфейс события нажатия PTT
	 *
	 */
	public interface PTTSourceListener
	{

		/**
		 * Событие нажатия PTT
		 */
		public void pressed();

		/**
		 * cобытие отпускания PTT
		 */
		public void released();
	}

	public void addPTTSourceListener(PTTSourceListener l);

	public void removePTTSourceListener(PTTSourceListener l);

	/**
	 * Stops the source and releases the device; the shown implementations also drop all listeners.
	 */
	void close();

	void setPttLED(boolean state);
}
