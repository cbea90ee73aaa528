package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;


// SKELETON
public class MovePhonePointToVoiceAccountPanel
{
}
