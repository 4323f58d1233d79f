/*
 * Background job that downloads coupon offers and stores those that match the user's enabled
 * categories. onHandleIntent checks for a network, loads preferences into the fields and
 * increments a launch counter. It then builds a request URL from the language, app id, counter,
 * user status and optional stay dates. If the master switch and at least one category are on, it
 * sends analytics events and fetches the offers. The response is parsed as a JSON array;
 * couponToValues drops duplicates and disabled categories, saveCoupon keeps non-favourite rows
 * under a cap before inserting, and when anything was saved outside an activity launch a
 * notification shows the count and the category names.
 */
package com.beldario.cityguides1055.invitation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.database.CouponsDb;
import com.beldario.cityguides1055.helper.MyPreferencesManager;
import com.beldario.cityguides1055.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Сервис для загрузки купонов
 */
public class InvitationService extends IntentService {

    /**
     * Sent as the version parameter of every request.
     */
    final String apiVersion = "2";

    /**
     * Тэг
     */
    final String TAG = "InvitationService";

    /**
     * Request code for the notification's PendingIntent; with FLAG_CANCEL_CURRENT, each new
     * notification replaces the earlier pending intent that used this code.
     */
    final int notificationRequestCode = 261334;
    /**
     * Fixed id, so each notify call replaces the earlier coupon notification instead of adding
     * another.
     */
    final int notificationId = 46411;

    /**
     *  Максимальное число сохраненных купонов
     */
    final int maxSavedCoupons = 30;

    /**
     * Сервис запущен из активити
     */
    boolean fromActivity = false;

    /**
     * Cleared by saveInvitations and set to true by saveCoupon after an insert; saveInvitations
     * shows a notification only when it is true.
     */
    boolean hasNewOffers = false;

    /**
     * AppId
     */
    String appId;

    /**
     * Начало периода нахождения в городе
     */
    String startDate;

    /**
     * Конец периода нахождения в городе
     */
    String endDate;

    /**
     * Category switches, loaded in onHandleIntent before any other method reads them;
     * isCategoryEnabled, trackCategorySelection and trackEnabledCategories all depend on them.
     */
    boolean cars;
    boolean events;
    boolean medicine;
    boolean travels;
    boolean finance;
    boolean animals;
    boolean cinema;
    boolean tourism;
    boolean clothes;
    boolean food;
    boolean beauty;

    /**
     * Настройки и preferences
     */
    MyPreferencesManager preferences;

    /**
     * Конструктор
     */
    public InvitationService() {
        // Name handed to IntentService, which uses it for its worker thread.
        super("InvitationService");
    }

    /**
     * Увеличить счетчик запусков на единицу
     * @return Счетчик запусков
     */
    private int incrementLaunchCounter() {
        // Reads the stored count, adds one and writes it back, so the value sent is already
        // incremented; e.g. a stored 4 becomes 5 both in preferences and in the launchCounter URL
        // parameter.
        int value = preferences.loadIntPreferences("launch_for_notifications") + 1;

        preferences.saveIntPreferences("launch_for_notifications", value);

        return value;
    }

    /**
     * Преобразовать объект купона в ContentValues
     * @param couponsObj Объект купона
     * @param couponsDb БД с купонами
     * @return ContentValues
     */
    private ContentValues couponToValues(Object couponsObj, CouponsDb couponsDb) {
        // Returns null for null input, non-object elements, duplicates and disabled categories;
        // saveInvitations skips every null result.
        if (couponsObj != null) {
            ContentValues contentValues = new ContentValues();

            JSONObject jsonObject;

            try {
                // A failed cast, e.g. a number or string element inside the array, is caught and
                // that element is skipped.
                jsonObject = (JSONObject) couponsObj;
            }
            catch (Exception e) {
                return null;
            }

            // Текст
            Object textObj = jsonObject.get("text");

            // Every key is optional: absent keys are left out of the values rather than stored,
            // and present ones are stored as their string form.
            if (textObj != null) {
                contentValues.put("text", textObj.toString());
            }

            // Id сервера
            Object serverIdObj = jsonObject.get("server_id");

            if (serverIdObj != null) {
                contentValues.put("server_id", serverIdObj.toString());
            }

            // Ссылка на картинку
            Object picUrlObject = jsonObject.get("pic_url");

            if (picUrlObject != null) {
                contentValues.put("pic_url", picUrlObject.toString());
            }

            // Ссылка на картинку обрезка
            Object picUrlCropObject = jsonObject.get("pic_url_crop");

            if (picUrlCropObject != null) {
                Log.d(TAG, "picUrlCropObject.toString() = " + picUrlCropObject.toString());
                
                contentValues.put("pic_url_crop", picUrlCropObject.toString());
            }

            // Телефон
            Object phoneObject = jsonObject.get("phone");

            if (phoneObject != null) {
                contentValues.put("phone", phoneObject.toString());
            }

            // Название
            Object nameObject = jsonObject.get("name");

            if (nameObject != null) {
                contentValues.put("name", nameObject.toString());
            }

            // Широта
            Object latitudeObject = jsonObject.get("latitude");

            if (latitudeObject != null) {
                contentValues.put("latitude", latitudeObject.toString());
            }

            // Долгота
            Object longitudeObject = jsonObject.get("longitude");

            if (longitudeObject != null) {
                contentValues.put("longitude", longitudeObject.toString());
            }

            // Ид карты
            Object mapIdObject = jsonObject.get("map_id");

            if (mapIdObject != null) {
                contentValues.put("map_id", mapIdObject.toString());
            }

            // Ссылка на иконку
            Object iconUrlObject = jsonObject.get("icon_url");

            if (iconUrlObject != null) {
                contentValues.put("icon_url", iconUrlObject.toString());
            }

            // Код купона
            Object couponCodeValue = jsonObject.get("code");

            if (couponCodeValue != null) {
                contentValues.put("code", couponCodeValue.toString());
            }

            // Сайт для перехода
            Object site = jsonObject.get("site");

            if (site != null) {
                contentValues.put("site", site.toString());
            }

            // Ид купона
            Object couponIdObject = jsonObject.get("coupon_id");

            // The duplicate check uses coupon_id, not server_id; a coupon with no coupon_id is
            // never treated as a duplicate.
            if (couponIdObject != null) {
                // Проверяем, есть ли такой купон уже и если да, то не сохраняем
                if (couponExists(couponIdObject.toString(), couponsDb)) {
                    Log.d(TAG, "Купон уже в БД");

                    return null;
                }

                contentValues.put("coupon_id", couponIdObject.toString());
            }

            // Любимый ли купон
            contentValues.put("is_favorite", false);

            // Дата добавления
            contentValues.put("coupon_add_date", Calendar.getInstance().getTimeInMillis());

            // Тип купона
            Object typeObject = jsonObject.get("type");

            // The duplicate check runs before this filter. A coupon with no type passes
            // unfiltered, while a type outside the eleven known names is rejected because
            // isCategoryEnabled returns false for it.
            if (typeObject != null) {
                // Если такая категория не включена, то возвращаем null, чтобы не сохранять купон
                if (!isCategoryEnabled(typeObject.toString())) {
                    Log.d(TAG, "У пользователя не отмечена эта категория");

                    return null;
                }

                contentValues.put("type", typeObject.toString());
            }

            return contentValues;
        }

        return null;
    }

    /**
     * Возвращает включена ли такая категория
     * @param type То, что пришло с сервера
     * @return true - да, false - нет
     */
    private boolean isCategoryEnabled(String type) {
        // True only when the string names one of the eleven categories and that switch is on; e.g.
        // "food" with food off, or an unknown "sports", both give false.
        return (type.equals("cars") && cars) ||
                (type.equals("events") && events) ||
                (type.equals("medicine") && medicine) ||
                (type.equals("travels") && travels) ||
                (type.equals("finance") && finance) ||
                (type.equals("animals") && animals) ||
                (type.equals("cinema") && cinema) ||
                (type.equals("tourism") && tourism) ||
                (type.equals("clothes") && clothes) ||
                (type.equals("food") && food) ||
                (type.equals("beauty") && beauty);
    }

    /**
     * Получить объект для трекинга статистики
     * @param userStatus Статус пользователя (0 и 3 - все, 1 - турист, 2 - житель)
     * @return Объект трекинга статистики
     */
    private Tracker getTracker(int userStatus) {
        // Для трекинга
        Tracker tracker = null;

        // Получить трэкер
        switch (userStatus) {
            // Statuses 0 and 3 share one tracker; status 4 and any other value fall through to the
            // default tracker.
            case 0: case 3: {
                tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-4");
                break;
            }
            case 1: {
                tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-7");
                break;
            }
            case 2: {
                tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-8");
                break;
            }
            default: {
                tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-9");
                break;
            }
        }

        return tracker;
    }

    /**
     * Получить имя категории объекта
     * @param couponObj Объект из JSON
     * @return Название категории
     */
    private String getCategoryName(Object couponObj) {
        // Turns the type key into a localized label; missing, non-object or unknown input gives an
        // empty string.
        if (couponObj == null) {
            return "";
        }

        String category = "";

        JSONObject jsonObject;

        try {
            jsonObject = (JSONObject) couponObj;
        }
        catch (Exception e) {
            return "";
        }

        // Тип купона
        Object typeObject = jsonObject.get("type");

        String type = "";

        if (typeObject != null) {
            type = typeObject.toString();
        }

        // Uses the same eleven type names as isCategoryEnabled; the labels come from string
        // resources.
        if (type.equals("cars")) {
            category = getString(R.string.cars);
        }
        else if (type.equals("events")) {
            category = getString(R.string.events);
        }
        else if (type.equals("medicine")) {
            category = getString(R.string.medicine);
        }
        else if (type.equals("travels")) {
            category = getString(R.string.travels);
        }
        else if (type.equals("finance")) {
            category = getString(R.string.finance);
        }
        else if (type.equals("animals")) {
            category = getString(R.string.animals);
        }
        else if (type.equals("cinema")) {
            category = getString(R.string.cinema);
        }
        else if (type.equals("tourism")) {
            category = getString(R.string.tourism_in_the_city);
        }
        else if (type.equals("clothes")) {
            category = getString(R.string.clothes);
        }
        else if (type.equals("food")) {
            category = getString(R.string.food_and_drinks);
        }
        else if (type.equals("beauty")) {
            category = getString(R.string.beauty_and_healthy);
        }

        return category;
    }

    /**
     * Сохранить один купон
     * @param contentValues ContentValues
     * @param couponsDb БД купонов
     */
    private void saveCoupon(ContentValues contentValues, CouponsDb couponsDb) {
        // Only non-favourite rows are listed, oldest first, so index 0 is the oldest one that may
        // be removed.
        SparseArray<HashMap<String, String>> savedCoupons = couponsDb.query(new String[]{"_id"}, "is_favorite=?", new String[]{"0"}, "coupon_add_date ASC");

        // Удалить самый старый не избранный купон, если их слишком много
        if (savedCoupons.size() >= maxSavedCoupons) {
            // At most one row is removed per insert. E.g. with 30 non-favourites, the oldest is
            // deleted, leaving 29, and the insert brings the count back to 30. Favourites are
            // never removed here.
            couponsDb.delete("_id=?", new String[]{savedCoupons.get(0).get("_id")});
        }

        // The flag is set before the insert, whatever the insert's result.
        hasNewOffers = true;

        // Сохраняем купон
        couponsDb.insert(contentValues);
    }

    /**
     * Отправить событие трэкинга
     * @param tracker Трэкер
     * @param label Метка события
     */
    private void sendTrackingEvent(Tracker tracker, String label) {
        // Отправить данные трэкинга
        tracker.send(MapBuilder.createEvent(appId, Locale.getDefault().getLanguage(), label, null).build());
    }

    /**
     * Отправить общую статистику, если выбор пользователя совпадает с набором для его статуса
     * @param userStatus Статус пользователя
     * @param tracker Трэкер
     * @return true, если статистика отправлена
     */
    private boolean trackCategorySelection(int userStatus, Tracker tracker) {
        // A single "all" event is sent when the switches exactly match the preset for the status,
        // and status 4 sends a date-range label instead. Every other case returns false, and the
        // caller then sends one event per category.
        switch (userStatus) {
            case 0: case 3: {
                // Если все поставлено
                if (cars && events && medicine && travels && finance && animals && cinema &&
                        tourism && clothes && food && beauty) {
                    sendTrackingEvent(tracker, "all");
                    return true;
                }
                break;
            }
            case 1: {
                // Если выбраны только события, путешествия, туризм и еда
                if (!cars && events && !medicine && travels && !finance && !animals && !cinema &&
                        tourism && !clothes && food && !beauty) {
                    sendTrackingEvent(tracker, "all");
                    return true;
                }
                break;
            }
            case 2: {
                // Если выбраны все, кроме туризма
                if (cars && events && medicine && travels && finance && animals && cinema &&
                        !tourism && clothes && food && beauty) {
                    sendTrackingEvent(tracker, "all");
                    return true;
                }
                break;
            }
            case 4: {
                // Если статус с периодом времени
                if (!startDate.equals("") && !endDate.equals("")) {
                    sendTrackingEvent(tracker, startDate + "-" + endDate);
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Возвращает, существует ли купон в базе
     * @param couponId Ид купона
     * @param couponsDb БД купонов
     * @return true, если существует, false - если нет
     */
    private boolean couponExists(String couponId, CouponsDb couponsDb) {
        // Matches the coupon_id column against the coupon_id value taken from the response.
        SparseArray<HashMap<String, String>> matchingCoupons = couponsDb.query(new String[]{"_id"}, "coupon_id=?", new String[]{couponId});

        return matchingCoupons.size() > 0;
    }

    /**
     * Отправить статистику по включенным категориям
     */
    private void trackEnabledCategories() {
        // The same preference that sets the URL's userStatus; it chooses both the tracker and the
        // preset compared in trackCategorySelection.
        int userStatus = preferences.loadIntPreferences("user_status_tourist_or_not");

        // Трэкер Google Analytics по статусу пользователя
        Tracker tracker = getTracker(userStatus);

        // Если нужно отследить выбор пользователя по всем включенным категориям или по времени
        boolean trackAll = trackCategorySelection(userStatus, tracker);

        // Если нужно отследить каждую включенную категорию
        if (!trackAll) {
            // One event for each enabled category, always in this fixed order.
            if (cars) {
                sendTrackingEvent(tracker, "cars");
            }

            if (events) {
                sendTrackingEvent(tracker, "events");
            }

            if (medicine) {
                sendTrackingEvent(tracker, "medicine");
            }

            if (travels) {
                sendTrackingEvent(tracker, "travels");
            }

            if (finance) {
                sendTrackingEvent(tracker, "finance");
            }

            if (animals) {
                sendTrackingEvent(tracker, "animals");
            }

            if (cinema) {
                sendTrackingEvent(tracker, "cinema");
            }

            if (tourism) {
                sendTrackingEvent(tracker, "tourism");
            }

            if (clothes) {
                sendTrackingEvent(tracker, "clothes");
            }

            if (food) {
                sendTrackingEvent(tracker, "food");
            }

            if (beauty) {
                sendTrackingEvent(tracker, "beauty");
            }
        }
    }

    /**
     * Сохранить купоны в БД
     * @param jsonObject Результат, полученный с сервера
     */
    private void saveInvitations(Object jsonObject) {
        // Any top-level JSON other than an array, e.g. an object, fails the cast below and is
        // ignored.
        if (jsonObject != null) {
            JSONArray couponsArray;

            try {
                couponsArray = (JSONArray) jsonObject;
            }
            catch (Exception e) {
                return;
            }

            // Объект для сохранения в БД
            CouponsDb couponsDb = new CouponsDb(this);

            // One connection serves every duplicate check, trim and insert, and is closed after
            // the loop.
            if (!couponsDb.isOpen()) {
                couponsDb.open();
            }

            // Counts the coupons that passed couponToValues; this number appears in the
            // notification title.
            int count = 0;
            hasNewOffers = false;

            String categories = "";

            // Перебор купонов
            for (int i = 0; i < couponsArray.size(); i++) {
                Object couponObj = couponsArray.get(i);

                // Преобразовать JSON в ContentValues для записи
                ContentValues contentValues = couponToValues(couponObj, couponsDb);

                if (contentValues != null) {
                    // Получить имя категории
                    String category = getCategoryName(couponObj);

                    // Builds a list of distinct labels separated by spaces. E.g. food, cinema,
                    // food gives a space, the food label, a space and the cinema label. The check
                    // is on substrings, and an empty label is always contained, so it is never
                    // appended.
                    if (!categories.contains(category)) {
                        categories += " " + category;
                    }

                    ++count;

                    // Each accepted coupon may delete the oldest non-favourite row before it is
                    // inserted.
                    saveCoupon(contentValues, couponsDb);
                }
            }

            couponsDb.close();

            // Notifies only for runs without the from_activity extra, and only if at least one
            // coupon was inserted.
            if (hasNewOffers && !fromActivity) {
                // Интент для открытия карты купонов
                Intent openActivityIntent = new Intent(this, InvitationMapActivity.class);

                // The title is the new-offers string followed by the count in brackets, e.g. 3
                // gives " (3)"; the category list becomes the body text.
                String notificationText = getString(R.string.new_offers) + " (" + count + ")";

                showNotification(notificationText, categories, openActivityIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives only through onHandleIntent.
        return null;
    }

    /**
     * Распарсить JSON
     * @param callBackResult Ответ на запрос, полученный с сервера
     * @return Распарсенный объект или null
     */
    final Object parseJson(String callBackResult) {
        // Объект JSON, в который необходимо преобразовать результат
        Object jsonObject = null;

        // Null input or malformed JSON gives null, since the ParseException is swallowed.
        if (callBackResult != null) {
            JSONParser parser = new JSONParser();

            try {
                jsonObject = parser.parse(callBackResult);
            } catch (ParseException e) {
                // Некорректный ответ игнорируется
            }
        }

        return jsonObject;
    }

    /**
     * Получить иконку для уведомления
     * @return Иконка для уведомления
     */
    private int getNotificationIcon() {
        // From API 21 on, the silhouette drawable is used; older versions get the regular icon.
        final boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return whiteIcon ? R.drawable.icon_silhouette : R.drawable.icon;
    }

    /**
     * Показать уведомление
     * @param topicText Тема уведомления
     * @param messageText Текст уведомления
     * @param openActivityIntent Интент, открываемый по нажатию
     */
    private void showNotification(String topicText, String messageText, Intent openActivityIntent) {
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code before the
        // new one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationRequestCode, openActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Resources resources = getResources();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification;

        // A default title from R.string.info_error is set first and replaced only when topicText
        // is non-null.
        builder
                .setContentIntent(contentIntent)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(topicText)
                .setSound(soundUri)
                .setContentTitle(resources.getString(R.string.info_error));

        if (topicText != null) {
            // Заголовок
            builder.setContentTitle(topicText);
        }

        if (messageText != null) {
            // Текст
            builder.setContentText(messageText);
        }

        notification = builder.build();

        // Показать уведомление
        manager.notify(notificationId, notification);
    }

    private boolean isNetworkAvailable() {
        // True whenever the system reports an active network; no other connection state is
        // checked.
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null;
    }

    /**
     * Получить данные с сервера
     * @param url Ссылка на запрос
     */
    private void fetchInvitations(final String url) {
        Log.d(TAG, "Get new invitation by url = " + url);

        // Kept so the anonymous task can call the service's parseJson and saveInvitations.
        final InvitationService invitationService = this;

        // Both steps of the task run here, on the service's worker thread, so the download,
        // parsing and saving end before onHandleIntent returns and the service stops.
        var task = new AsyncTask<Void, Void, String>() {
            // Получить текст ответа
            protected String fetchBody(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    // execute blocks until the response arrives, which is why it is called only
                    // from doInBackground.
                    Response response = client.newCall(request).execute();

                    // Получить тело ответа
                    String responseBody = response.body().string();

                    // The body is read before the status check; a response that isn't successful
                    // and an IOException both yield null.
                    if (response.isSuccessful()) {
                        return responseBody;
                    }
                }
                catch (IOException ignored) {}

                return null;
            }

            // Обработать ответ
            protected void handleResponse(String responseText) {
                // Ответ с сервера
                Object json = null;

                // Если ошибка сети или еще по какой-то причине нет данных
                if (responseText != null) {
                    // Распарсить JSON
                    json = invitationService.parseJson(responseText);

                    // Only a parsed, non-null result reaches saveInvitations; parse failures are
                    // dropped without a log.
                    if (json != null) {
                        // Сохранить данные в БД
                        invitationService.saveInvitations(json);
                    }
                }
                else {
                    Log.d(TAG, "Network error");
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                return fetchBody(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }
        };
        task.onPostExecute(task.doInBackground());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Start service");

        // Если есть интернет, то запускаем сервис
        if (isNetworkAvailable()) {
            // Настройки
            Settings settings = new Settings();

            // Инициализация класса для сохранения настроек
            preferences = new MyPreferencesManager(this);

            // Задаем AppId
            appId = settings.getAppId(this);

            // Увеличить счетчик запусков программы
            int launchForNotifications = incrementLaunchCounter();

            // Ссылка на запрос с языком
            String urlData = "https://api.guide-service.example/api.php?action=invitation&lang=" + Locale.getDefault().getLanguage() + "&appId=" + appId + "&launchCounter=" + launchForNotifications + "&version=" + apiVersion;

            // Даты пребывания в городе
            startDate = preferences.loadStringPreferences("tourist_with_date_start_date");
            endDate = preferences.loadStringPreferences("tourist_with_date_end_date");

            // Текущий статус пользователя
            int userStatus = preferences.loadIntPreferences("user_status_tourist_or_not");

            // Для всех пользователей
            if (userStatus == 0 || userStatus == 3) {
                // Status becomes a parameter: 0 and 3 give all, 1 and 4 give tourist, 2 gives
                // resident, and any other value adds none.
                urlData += "&userStatus=all";
            }

            // Для туристов
            if (userStatus == 1 || userStatus == 4) {
                urlData += "&userStatus=tourist";
            }

            // Для постоянных жителей
            if (userStatus == 2) {
                urlData += "&userStatus=resident";
            }

            // Если указаны даты
            if (!startDate.equals("") && !endDate.equals("")) {
                // Dates are sent whatever the status, as long as both are non-empty; e.g. status 2
                // with both dates set sends userStatus=resident followed by both dates.
                urlData += "&startDate=" + startDate + "&endDate=" + endDate;
            }

            // Статусы включенных или нет категорий
            cars = preferences.loadBooleanPreferences("invitation_cars");
            events = preferences.loadBooleanPreferences("invitation_events");
            medicine = preferences.loadBooleanPreferences("invitation_medicine");
            travels = preferences.loadBooleanPreferences("invitation_travels");
            finance = preferences.loadBooleanPreferences("invitation_finance");
            animals = preferences.loadBooleanPreferences("invitation_animals");
            cinema = preferences.loadBooleanPreferences("invitation_cinema");
            tourism = preferences.loadBooleanPreferences("invitation_tourism");
            clothes = preferences.loadBooleanPreferences("invitation_clothes");
            food = preferences.loadBooleanPreferences("invitation_food");
            beauty = preferences.loadBooleanPreferences("invitation_beauty");

            // Включено ли общее переключение
            boolean isSwitchOn = preferences.loadBooleanPreferences("invitation_switch");

            // Запущен ли сервис из активити
            fromActivity = intent.getBooleanExtra("from_activity", false);

            // Если запрос не отключен пользователем и есть выбранные категории
            if (isSwitchOn && (cars || events || medicine || travels || finance
                    || animals || cinema || tourism || clothes || food || beauty)) {
                // Analytics events are sent before the fetch starts, whatever the fetch's outcome.
                trackEnabledCategories();

                // fetchInvitations returns once the offers are saved and notified.
                fetchInvitations(urlData);
            }
        }
    }
}
