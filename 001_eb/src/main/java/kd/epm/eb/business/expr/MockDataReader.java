package kd.epm.eb.business.expr;

public class MockDataReader {
}
