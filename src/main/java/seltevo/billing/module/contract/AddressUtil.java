/*
 * Parses house numbers and maps a number to an entrance or floor using compact range configs.
 * getHouse(value) and getHouseFrac split a house number at its first non-digit, and
 * getHouse(house, frac) joins the parts back. getEntrance and getFloor scan ';'-separated range
 * entries and return -1 or -100 when no entry matches.
 */
package seltevo.billing.module.contract;

import ru.seltevo.common.Utils;

public class AddressUtil
{
	public static String ADDRESS_HOUSE_ENTRANCE_RANGE = "entranceRange";
    public static String ADDRESS_HOUSE_ENTRANCE = "entrance";
	
	/**
	 * Вернет дробную часть номера дома (всё, начиная с первого нецифрового символа)
	 * @param value Адрес либо номер дома включая букву(и)
	 * @return дробная часть номера дома либо пустая строка
	 */
	public static String getHouseFrac(String value)
	{
		String result = "";
		if(value != null && !value.isEmpty())
		{
			
			// For "12A" the loop stops at index 2 and returns "A"; for "12/3" it returns "/3"; a
			// value of digits only returns "".
			for(int i  = 0; i < value.length(); ++i)
            {
                if(!Character.isDigit(value.charAt(i)))
                {
                    result = value.substring(i);
                    break;
                }
            }
		}
		return result;
	}
	
	/**
     * Вернет числовое значение дома
     * @param value Адрес либо номер дома включая букву(и)
     * @return начальные цифры номера дома либо пустая строка
     */
    public static String getHouse(String value)
    {
        StringBuilder buf = new StringBuilder("");
        if(value != null && !value.isEmpty())
        {
            // For "12A" this gives "12"; a value starting with a non-digit gives "".
            for(int i = 0; i < value.length(); ++i)
            {
                char ch = value.charAt(i);
                if(Character.isDigit(ch))
                {
                    buf.append(ch);
                }
                else
                {
                    break;
                }
            }
        }
        return buf.toString();
    }
    
    public static String getHouse(String house, String frac)
    {
        StringBuilder houseBuf = new StringBuilder();
        if (house != null)
            houseBuf.append(house.trim());
        if (frac != null)
        {
            String fracValue = frac.trim();
            // A slash is inserted only when the fraction starts with a digit: ("12", "3") gives
            // "12/3", while ("12", "A") gives "12A".
            if (!fracValue.isEmpty() && Character.isDigit(fracValue.charAt(0)))
                houseBuf.append("/");
            houseBuf.append(fracValue);
        }
        return houseBuf.toString();
    }
	
	public static int getEntrance(String config, int house)
	{
		int h = -1;
		// Each entry reads first-last/housesPerEntrance/firstEntrance; entries whose range part
		// has no '-' are skipped.
		String[] params = config.split(";");
		
		for (int i  = 0; i < params.length; ++i)
		{
			String[] param = params[i].split("/");
			String[] range = param[0].split("-");
			
			int first = 0;
			int last  = 0;
			if(range.length > 1)
			{
				first = Utils.parseInt(range[0], -1);
				last = Utils.parseInt(range[1], -1);
				
				if(house >= first && house <= last)
				{
					// The entrance is counted from firstEntrance over last / housesPerEntrance entrances,
					// stepping the range start by housesPerEntrance each time.
					int firstEntrance = Utils.parseInt(param[2]); 
					int houseInEntrance = Utils.parseInt(param[1]);
					// Example with "1-40/10/1" and house 25: entranceCoiunt is 40 / 10 = 4, and
					// the loop checks 1..10, 11..20 and then 21..30, where it returns entrance 3.
					int entranceCoiunt = last / houseInEntrance;
					
					for(int j = firstEntrance; j < firstEntrance + entranceCoiunt; ++j)
					{
						if(house >= first && house < first+houseInEntrance)
						{
							h = j;
							return h;
						}
						first += houseInEntrance;
					}
				}
			}
		}
		
		return h;
	}
	
	public static int getFloor(String config, int house)
	{
		int h = -100;
		// Each entry reads first-last/housesPerFloor/firstFloor/endFloor, so one entrance block
		// holds (endFloor - firstFloor + 1) * housesPerFloor numbers.
		String[] params = config.split(";");
		
		for (int i  = 0; i < params.length; ++i)
		{
			String[] param = params[i].split("/");
			String[] range = param[0].split("-");
			
			int first = 0;
			int last  = 0;
			if(range.length > 1)
			{
				first = Utils.parseInt(range[0], -1);
				last = Utils.parseInt(range[1], -1);
				
				if(house >= first && house <= last)
				{
					// Unlike the range bounds, these parts are parsed without a default, so a
					// missing part or non-numeric text throws.
					int firstFloor = Integer.valueOf(param[2]); 
					int endFloor = Integer.valueOf(param[3]); 
					
					int houseInFloor = Integer.valueOf(param[1]); 
					
					int houseInEntrance = (endFloor - firstFloor + 1)*houseInFloor; 
					
					int countEntrance = last / houseInEntrance;
					// Blocks are counted from 1, not from the range start, and the loop leaves
					// first at the start of the block holding house. Example "1-60/4/1/5" with
					// house 27: blocks are 20 wide, 60 / 20 = 3 blocks, and block 2 covers 21..40.
					for(int j = 1; j <= countEntrance; ++j)
					{
						first = j*houseInEntrance - houseInEntrance+1;
						last = j*houseInEntrance;
						
						if(house >= first && house <= last)
						{
							break;
						}
					}
					
					// Continuing the example, floor 1 covers 21..24 and floor 2 covers 25..28, so
					// 2 is returned.
					for(int j = firstFloor; j <= endFloor; ++j)
					{
						if(house >= first && house < first+houseInFloor)
						{
							h = j;
							return h;
						}
						first += houseInFloor;
					}
				}
			}
		}
		
		return h;
	}
}
