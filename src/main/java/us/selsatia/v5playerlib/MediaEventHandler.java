package us.selsatia.v5playerlib;

/**
 * Интерфейс для взаимодействия проигрывателя
 */
public interface MediaEventHandler
{
    //Типы ошибок воспроизведения
    enum EventType
    {
        /**
         * Passed to onPlayerError together with a text message; the player itself reports
         * UNSUPPORTED_SOURCE and the two permission values.
         */
        SOURCE_FAILURE,
        SOURCE_NOT_FOUND,
        UNSUPPORTED_SOURCE,
        STORAGE_PERMISSION_LACK,
        INTERNET_PERMISSION_LACK
    }

    //Событие - воспроизведение началось
    void onPlayerStart();

    //Событие - остановка воспроизведения
    void onPlayerStop();

    //Событие приостановки воспроизведения
    void onPlayerPause();

    //Событие - возобновление воспроизведения
    void onPlayerResume();

    //Событие - получение нового размера видео
    void onVideoSize(int width, int height);

    //Событие - ошибка воспроизведения
    void onPlayerError(EventType type, String message);

}
