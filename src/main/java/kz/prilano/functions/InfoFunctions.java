/*
 * Turns provider error codes and revocation reasons into text in one of three languages, locale 0
 * English, 1 Russian, 2 Kazakh, and lists the JVM's charsets. The code and text tables are
 * parallel arrays: entry i of each text row belongs to code i.
 */
package kz.prilano.functions;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InfoFunctions {
	private static final String[] ERROR_CODES = {"0x80090016", "0x8009000F", "0x8009000D", "0x8010006B", "0x8009000A"};
	private static final String[][] ERROR_TEXTS = {
		{"Profile not found", "Profile already exists", "Key not found", "Wrong password", "Device or algorithm not supported"},
		{"Профайл не найден", "Профайл уже существует", "Ключ не найден", "Неверный пароль", "Устройство или алгоритм не поддерживается"},
		{"Профайл табылмады", "Профайл бұрыннан бар", "Кілт табылмады", "Құпиясөз қате", "Құрылғыға немесе алгоритмге қолдау көрсетілмейді"}};
	/**
	 * Code 7 is absent, so an index is not the reason code past 6: index 7 holds code 8.
	 */
	private static final int[] REVOKE_CODES = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10};
	private static final String[][] REVOKE_NAMES = {
		{"Unspecified", "Key compromise", "CA compromise", "Affiliation changed", "Superseded",
			"Cessation of operation", "Certificate hold", "Remove from CRL", "Privilege withdrawn", "AA compromise"},
		{"Причина не указана", "Компрометация ключа", "Компрометация центра сертификации", "Изменение принадлежности", "Сертификат заменен",
			"Прекращение работы", "Приостановление действия сертификата", "Удаление из CRL", "Отзыв полномочий", "Компрометация центра атрибутов"},
		{"Себебі көрсетілмеген", "Кілттің компрометациясы", "Куәландырушы орталықтың компрометациясы", "Тиесілілігінің өзгеруі", "Сертификат ауыстырылды",
			"Жұмыстың тоқтатылуы", "Сертификаттың әрекетін тоқтата тұру", "CRL-ден алып тастау", "Өкілеттіктердің қайтарылып алынуы", "Атрибуттар орталығының компрометациясы"}};

	public String getReadableInfo(String info, int locale){
		// The locale is checked before the null test, so a bad locale throws even for null info.
		checkLocale(locale);
		if(info == null)
			return null;
		// The first code found anywhere in the text wins, so a message that embeds 0x8010006B
		// comes out as "Wrong password (0x8010006B)" for locale 0.
		for(int i = 0; i < ERROR_CODES.length; i++){
			if(info.contains(ERROR_CODES[i]))
				return ERROR_TEXTS[locale][i] + " (" + ERROR_CODES[i] + ")";
		}
		// Text with no known code comes back unchanged.
		return info;
	}
	
	public List<String> getRevokeReasons(int infoType){
		// Without a locale, names are in Russian.
		return getRevokeReasons(infoType, 1);
	}
	
	public List<String> getRevokeReasons(int infoType, int locale){
		if(infoType != 0 && infoType != 1)
			throw new IllegalArgumentException("Illegal argument: " + infoType);
		checkLocale(locale);
		List<String> result = new LinkedList<String>();
		for(int i = 0; i < REVOKE_CODES.length; i++)
			result.add(infoType == 0 ? String.valueOf(REVOKE_CODES[i]) : REVOKE_NAMES[locale][i]);
		return result;
	}
	
	public Map<String, Charset> getAvailableCharsets(){
		return Charset.availableCharsets();
	}
	
	private void checkLocale(int locale){
		if(locale < 0 || locale > 2)
			throw new IllegalArgumentException("Illegal argument: " + locale);
	}
}
