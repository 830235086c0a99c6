/*
 * Operator codes used by the expression nodes, plus a precedence ranking where a larger PRI number
 * binds tighter: unary signs and percent 5, power 4, multiply and divide 3, add and subtract 2,
 * concatenation 1, comparisons 0.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

public class OperationType {
	 public static final int 	UNARYPLUS_OP 		= 1;
	 public static final int	UNARYSUB_OP 		= 2;
	 public static final int	UNARYPERCENT_OP 	= 3;
	 public static final int	POWER_OP 			= 4;
	 public static final int 	MULTIPLY_OP 		= 5;
	 public static final int 	DIV_OP 				= 6;
	 public static final int 	ADD_OP 				= 7;
	 public static final int 	SUBSTRACT_OP 		= 8;
	 public static final int 	CONCAT_OP 			= 9;
	 public static final int 	EQUAL_OP 			= 10;
	 public static final int 	GREATEREQUAL_OP 	= 11;
	 public static final int 	GREATERTHAN_OP 		= 12;
	 public static final int 	LESSEQUAL_OP 		= 13;
	 public static final int 	LESSTHAN_OP 		= 14;
	 public static final int 	NOTEQUAL_OP 		= 15;
	
	 private static final int PRI_ERROR = -1;
	 private static final int PRI0 = 5;
	 private static final int PRI1 = 4;
	 private static final int PRI2 = 3;
	 private static final int PRI3 = 2;
	 private static final int PRI4 = 1;
	 private static final int PRI5 = 0;
	
	 /**
	  * Returns 0 for the same code, otherwise the precedence difference: comparePRI(MULTIPLY_OP,
	  * ADD_OP) is 3 - 2 = 1, so a positive result means oper1 binds tighter; MULTIPLY_OP against
	  * DIV_OP also gives 0.
	  */
	 public static int comparePRI(int oper1,int oper2){
	   if (oper1 == oper2)
	     return 0;
	   return getPRI(oper1) - getPRI(oper2);
	 }
	 
	 /**
	  * Codes outside 1 to 15 keep PRI -1, ranking below every comparison operator.
	  */
	 private static int getPRI(int oper){
	   int PRI = -1;
	   switch(oper){
	     case UNARYPLUS_OP:
	     case UNARYSUB_OP:
	     case UNARYPERCENT_OP:
	       PRI = PRI0;
	       break;
	     case POWER_OP:
	       PRI = PRI1;
	       break;
	     case MULTIPLY_OP:
	     case DIV_OP:
	       PRI = PRI2;
	       break;
	     case ADD_OP:
	     case SUBSTRACT_OP:
	       PRI = PRI3;
	       break;
	     case CONCAT_OP:
	       PRI = PRI4;
	       break;
	     case EQUAL_OP:
	     case GREATEREQUAL_OP:
	     case GREATERTHAN_OP:
	     case LESSEQUAL_OP:
	     case LESSTHAN_OP:
	     case NOTEQUAL_OP:
	       PRI = PRI5;
	       break;
	   }
	   return PRI;
	 }
}
