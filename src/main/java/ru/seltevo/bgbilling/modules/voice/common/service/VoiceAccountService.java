package ru.seltevo.bgbilling.modules.voice.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccount;

/**
 * Аккаунты модуля телефонии.
 */
@WebService
public interface VoiceAccountService
{
	/**
	 * Аккаунт по коду, null - не найден.
	 */
	public VoiceAccount voiceAccountGet( @WebParam(name = "id") int id )
		throws Exception;
}
