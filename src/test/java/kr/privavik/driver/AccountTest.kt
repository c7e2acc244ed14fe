/*
 * Pairing, sign-in (with practice, forced password change and auto-login), logout and demo mode
 * against the stand-in server.
 */
package kr.privavik.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Starts a fresh stub server for every test, so no state carries over between tests.
     */
    @get:Rule val server = FieldServer()

    @Test
    fun pairsWithACodeAndRefusesAWrongOne() {
        // The stub refuses this code, so the model stays unconnected and explains why.
        val wrong = model().apply { connect("999999"); settle() }
        assertFalse(wrong.connected)
        assertEquals("연결 번호를 다시 확인하세요.", wrong.message)
        val m = model().apply { connect("123456"); settle() }
        assertTrue(m.connected)
        assertEquals("김수거", m.board?.name)
        // The stub's board has stops 101, 102 and 103.
        assertEquals(listOf(101L, 102L, 103L), m.board?.stops?.map { it.id })
    }

    @Test
    fun signsInRemembersTheSessionAndLogsOut() {
        val bad = model().apply { login("driver", "wrong", null, true); settle() }
        assertEquals("아이디와 비밀번호 또는 계정 상태를 확인하세요.", bad.message)
        val m = model().apply { login("driver", "secret", null, true); settle() }
        assertTrue(m.connected)
        assertEquals("", m.message)
        // The next start restores the encrypted session without asking again.
        val next = model().apply { visible(true); settle() }
        assertTrue(next.connected)
        assertEquals("김수거", next.board?.name)
        next.disconnect()
        assertFalse(next.connected)
        // Logging out also drops the stored session, so the next model below starts signed out.
        assertFalse(next.auto.hasSession())
        val after = model().apply { visible(true); settle() }
        assertFalse(after.connected)
    }

    @Test
    fun forcedPasswordChangeNeedsANewPassword() {
        // The stub marks this account for a password change, so sign-in asks for a new password
        // instead of connecting.
        val m = model().apply { login("newbie", "first", null, false); settle() }
        assertTrue(m.changing)
        assertFalse(m.connected)
        // Reusing the old password as the new one is refused with the rule's message.
        m.login("newbie", "first", "first", false); m.settle()
        assertEquals("이전 비밀번호와 다른 비밀번호를 4자 이상 입력하세요.", m.message)
        m.login("newbie", "first", "fresh1", false); m.settle()
        assertTrue(m.connected)
        assertFalse(m.changing)
        assertEquals("이변경", m.board?.name)
    }

    @Test
    fun practiceSignInUsesThePracticeData() {
        val m = model()
        m.choosePractice(true)
        m.login("driver", "secret", null, true); m.settle()
        assertTrue(m.connected)
        // Practice sign-in gets a layoutOwner containing "practice", which keeps its product order
        // apart.
        assertTrue(m.api.layoutOwner.contains("practice"))
        m.disconnect()
        // Logging out also leaves practice mode.
        assertFalse(m.practice)
    }

    @Test
    fun demoKeepsVisitsOnThePhone() {
        val m = model().apply { startDemo() }
        assertTrue(m.demo && m.connected)
        // Demo data has stop 1, and fill puts two units of the first product on it.
        m.fill(1)
        m.submit(); m.settle()
        assertEquals("연습 완료 · 서버에 전송하지 않았습니다.", m.message)
        // The two units land on the local board even though nothing was sent.
        assertEquals(2, m.board!!.stops.first { it.id == 1L }.units)
    }
}
