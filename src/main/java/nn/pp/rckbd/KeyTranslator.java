package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator extends KeyTranslatorBase {
	public KeyTranslator () {
		// Subclasses call their own addKeyTranslation after this one, and later entries overwrite
		// earlier ones for the same key code, so locale tables override this base table.
		addKeyTranslation(codetable);
	}
	
	public Locale getLocale() {
	    return new Locale("en","US");
	}
	
	/**
	 * Each row is {Java key code, target key number}. Several key codes may share a target, as
	 * keypad arrows and numpad digits both map to 87, 91, 93 and 96.
	 */
	public static int [][]codetable =
					 {{192,0}, // grave
					{'1',1}, {'2',2}, {'3',3}, {'4',4}, {'5',5}, {'6',6}, {'7',7}, {'8',8}, {'9',9}, {'0',10},
					{'-', 11}, {'=',12}, {8,13}, {9,14}, {'Q',15}, {'W',16}, {'E',17}, {'R',18}, {'T',19}, {'Y',20},
					{'U',21}, {'I',22}, {'O',23}, {'P',24}, {'[',25}, {']',26}, {10,27}, {20,28}, {'A',29},
					{'S',30}, {'D',31}, {'F',32}, {'G',33}, {'H',34}, {'J',35}, {'K',36}, {'L',37},
					{';',38}, {222,39}, {'\\',40}, {16,41}, {'Z',43}, {'X',44}, {'C',45}, {'V',46}, {'B',47},
					{'N', 48}, {'M', 49}, {',', 50}, {'.', 51}, {'/', 52}, {17,54}, {18,55}, {32,56}, {27, 59},
					// F1 - F12, print screen, scroll lock, pause, cancel
					{112,60},{113,61},{114,62},{115,63},{116,64},{117,65},
					{118,66},{119,67},{120,68},{121,69},{122,70},{123,71},
					{154,72}, {145,73}, {19,74}, {3,129},
					// insert, home, page up, delete, end, page down, up, left, down, right
					{155,75}, {36,76}, {33,77}, {127,78}, {35,79}, {34,80}, {38,81}, {37,82}, {40,83}, {39,84},
					// keypad arrow keys
					{224,87}, {226,91}, {225,96}, {227,93},
					// num lock, numpad 7 - 9, +, /, numpad 4 - 6, *
					{144,85},{103,86},{104,87},{105,88},{107,89},{111,90},{100,91},{101,92}, {102,93},{106,94}, 
					// numpad 1 - 3
					{97,95}, {98,96}, {99,97}, //109: -, 96: numpad 0, 110: numpad .
					{109,99}, {96,100}, {110,101}, 
					// meta, windows, context menu
					{157,105},{524,105},{525,106},
					// key codes that differ between keyboards
					{220,40},
					{219,25}, {221,26},
					{186,38},
					{188,50},{190,51},{191,52},{187,12},{189,11}};

}
